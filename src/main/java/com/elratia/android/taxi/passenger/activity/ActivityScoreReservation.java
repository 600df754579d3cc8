/*
 * Reuses ActivityScore's rating flow for a reservation: readOrder takes the order from intent
 * extras, and onScored finishes without setting a result.
 */
package com.elratia.android.taxi.passenger.activity;

/**
 * Rates the driver of a finished reservation (ActivityReservationDetail; extras int "orderId",
 * int "driver_id", String "time" (milliseconds), "from_addr", "to_addr"), as ActivityScore does
 * for a history order; no result.
 */
public class ActivityScoreReservation extends ActivityScore {

	@Override
	protected String readOrder() {
		int id = getIntent().getIntExtra("orderId", 0);
		String time = getIntent().getStringExtra("time");
		setOrderText(time == null ? "" : myApp.formatTime3(time), getIntent().getStringExtra("from_addr"),
				getIntent().getStringExtra("to_addr"));
		// An absent orderId extra defaults to 0, which becomes null so that ActivityScore shows
		// its toast and closes the screen.
		return id == 0 ? null : String.valueOf(id);
	}

	@Override
	protected void onScored() {
		finish();
	}
}
