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
		return "Cancelling your order...";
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
			myApp.displayToast("Your order is cancelled.");
		} else if (what == 702) {
			myApp.displayToast("The order could not be cancelled: no network.");
		} else {
			myApp.displayToast("The order could not be cancelled.");
		}
	}
}
