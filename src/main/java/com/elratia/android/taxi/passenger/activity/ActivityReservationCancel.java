package com.elratia.android.taxi.passenger.activity;

import java.util.Map;

/**
 * Cancels a reservation (ActivityReservationDetail, ActivityReservationDetail2; int extra
 * "reservation_id"): cancel_reservation_order.faces (reservationId). Result 2101 when
 * cancelled, else the answer's code (701 is never passed on: 702 no answer, 703 refused,
 * 20010 login failed).
 */
public class ActivityReservationCancel extends RequestWaitingActivity {

	@Override
	protected String getHintText() {
		return "正在取消预约…";
	}

	@Override
	protected String getPage() {
		return "cancel_reservation_order.faces";
	}

	@Override
	protected void putParams(Map<String, String> params) {
		params.put("reservationId", String.valueOf(getIntent().getIntExtra("reservation_id", getIntent().getIntExtra("new_reservation_id", 0))));
	}

	@Override
	protected void onAnswer(int what) {
		setResult(what == 701 ? 2101 : what);
	}
}
