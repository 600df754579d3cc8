package com.elratia.android.taxi.passenger.entity;

import org.json.JSONObject;

/**
 * One line of the passenger's money ledger: what happened, when, the amount gained or spent (one
 * of income/outlay is set) and the balance after it.
 */
public class AccountDetail {

	private String remark;
	private String createTime;
	private String operate;
	private String income;
	private String outlay;
	private String overage;

	public AccountDetail(JSONObject obj) {
		remark = JsonValue.str(obj, "remark");
		createTime = JsonValue.str(obj, "createTime");
		operate = JsonValue.str(obj, "operate");
		income = JsonValue.str(obj, "income");
		outlay = JsonValue.str(obj, "outlay");
		overage = JsonValue.str(obj, "overage");
	}

	public String getRemark() {
		return remark;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getOperate() {
		return operate;
	}

	public String getIncome() {
		return income;
	}

	public String getOutlay() {
		return outlay;
	}

	public String getOverage() {
		return overage;
	}
}
