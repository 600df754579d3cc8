package com.elratia.android.taxi.passenger.activity;

import java.util.Map;

/**
 * Cancels the order that ActivityConfirmingCar is waiting on (started without extras once the
 * passenger gives up). That order went out by TaskNewOrder (send_new_order.faces), which keeps
 * no order id, so the passenger's pending order is named by the passenger alone:
 * cancel_new_order.faces (phoneNum, password). Not PassengerCancelOrder, which needs the order
 * with its driver and offers cancel, complain and call.
 */
public class ActivityCancelOrder extends RequestWaitingActivity {

	@Override
	protected String getHintText() {
		return "正在取消订单…";
	}

	@Override
	protected String getPage() {
		return "cancel_new_order.faces";
	}

	@Override
	protected void putParams(Map<String, String> params) {
	}

	@Override
	protected void onAnswer(int what) {
		if (what == 701) {
			myApp.setDriver(null);
			myApp.displayToast("订单已取消。");
		} else if (what == 702) {
			myApp.displayToast("取消订单失败：网络不可用。");
		} else {
			myApp.displayToast("取消订单失败。");
		}
	}
}
