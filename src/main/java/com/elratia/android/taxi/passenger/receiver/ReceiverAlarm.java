/*
 * Handles an alarm broadcast: plays the app's notification alert, shows the intent's
 * "alarm_content" text in the app's alert dialog, then calls cancelAlert for the reservation id
 * the intent carries.
 */
package com.elratia.android.taxi.passenger.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

public class ReceiverAlarm extends BroadcastReceiver implements Constant {

	MyApp myApp;
	
	@Override
	public void onReceive(Context context, Intent intent) {

		myApp = (MyApp) context.getApplicationContext();
		myApp.NotificationAlert();
		
		String content = intent.getStringExtra("alarm_content");
		int reservationId = intent.getIntExtra("alarm_reservation_id", 0);
		
		myApp.displayAlertDialog(content);
		// getIntExtra returns 0 when the extra is absent, so cancelAlert runs only for intents
		// carrying a nonzero reservation id.
		if(reservationId != 0)
		{
			myApp.cancelAlert(reservationId);
		}
	}
}
