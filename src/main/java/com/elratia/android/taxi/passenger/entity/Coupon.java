package com.elratia.android.taxi.passenger.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A coupon of the passenger. status "0" usable, "1" used, "2" expired, "3" void.
 */
public class Coupon implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private Double money;
	private String status;
	private String validDateStr;

	public Coupon(JSONObject obj) {
		id = JsonValue.str(obj, "id");
		name = JsonValue.str(obj, "name");
		money = obj.isNull("money") ? null : Double.valueOf(obj.optDouble("money", 0));
		status = JsonValue.str(obj, "status");
		validDateStr = JsonValue.str(obj, "validDateStr");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Double getMoney() {
		return money;
	}

	public String getStatus() {
		return status;
	}

	public String getValidDateStr() {
		return validDateStr;
	}
}
