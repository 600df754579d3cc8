/*
 * Dispatches order broadcasts by action string. A confirm-get-on action opens
 * ActivityConfirmGetOn. A cancel action sets the app status to 1 and shows the driver-cancelled
 * hint. Other actions are ignored.
 */
package com.elratia.android.taxi.passenger.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityConfirmGetOn;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

public class ReceiverOrder extends BroadcastReceiver implements Constant {

	MyApp myApp;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		myApp = (MyApp) context.getApplicationContext();
		String action = intent.getAction();
		
		if( action.equals("com.elratia.android.taxi.passenger.action.confirm_get_on") )
		{
			dialog();
		}
		else if( action.equals("com.elratia.android.taxi.passenger.action.cancel") )
		{
			myApp.setAppStatus( 1 );
			myApp.displayAlertDialog(
					myApp.getResources().getString(R.string.driver_canceled_order_hint));
		}
	}
	
	/**
	 * Reads the myApp field, so it relies on onReceive having set it first.
	 */
	protected void dialog()
	{
		Intent dialogIntent = new Intent();
		dialogIntent.setClass(myApp.getBaseContext(),
				ActivityConfirmGetOn.class);
		// The activity is started from the application context, not from an Activity, and Android
		// requires FLAG_ACTIVITY_NEW_TASK in that case.
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myApp.startActivity(dialogIntent);
	}

}
