/*
 * Handles the show-notification broadcast: it reads five notification extras, then acts on the URI
 * extra. Depending on the URI it relays a fixed-named broadcast, posts a notification through the
 * application object, saves a reservation_title flag, or sends a message to the handler of
 * activity01. Each branch is a separate if on the same URI, so every branch that matches runs, in
 * file order, and several also depend on myApp.getAppStatus(). Plain-word URIs must match exactly;
 * the others are split on '@' and chosen by first field and field count.
 */
package com.elratia.android.taxi.passenger.androidpn.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.activity.ActivityReservation;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

public final class NotificationReceiver extends BroadcastReceiver implements Constant{

	private static final String LOGTAG = LogUtil.makeLogTag(NotificationReceiver.class);

	/**
	 * Reassigned on every onReceive call, so it always refers to the application of the latest
	 * context.
	 */
	private  MyApp myApp;
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// If onReceive is handed any Context other than NotificationService, this cast throws
		// ClassCastException before anything is logged.
		myApp = (MyApp)((NotificationService) context).getApplication();
		
		Log.d(LOGTAG, "NotificationReceiver.onReceive()...");

		String action = intent.getAction();
		Log.d(LOGTAG, "action=" + action);
		
		if (Constants.ACTION_SHOW_NOTIFICATION.equals(action)) {
			// Any extra the sender left out comes back null. Only the URI drives the logic below,
			// and each block checks it for null itself.
			String notificationId = intent.getStringExtra(Constants.NOTIFICATION_ID);
			String notificationApiKey = intent
					.getStringExtra(Constants.NOTIFICATION_API_KEY);
			String notificationTitle = intent
					.getStringExtra(Constants.NOTIFICATION_TITLE);
			String notificationMessage = intent
					.getStringExtra(Constants.NOTIFICATION_MESSAGE);
			String notificationUri = intent
					.getStringExtra(Constants.NOTIFICATION_URI);
			
			Log.d(LOGTAG, "notificationId=" + notificationId);
			Log.d(LOGTAG, "notificationApiKey=" + notificationApiKey);
			Log.d(LOGTAG, "notificationTitle=" + notificationTitle);
			Log.d(LOGTAG, "notificationMessage=" + notificationMessage);
			Log.d(LOGTAG, "notificationUri=" + notificationUri);
			
			if(notificationUri!=null){
				// This branch needs status 2, cancel needs anything except 1, and confirm_get_on
				// needs anything except 2; all three codes come from myApp.getAppStatus().
				if(notificationUri.equals("driver_is_busy") && myApp.getAppStatus() == 2 ){
					Intent newIntent = new Intent("com.elratia.android.taxi.passenger.action.driver_is_busy");
					myApp.sendBroadcast(newIntent);
					Log.d("TAXI_PASSENGER", "");
					myApp.NotificationAlert();
				}
			}
			
			if(notificationUri!=null){
				if(notificationUri.equals("cancel") && myApp.getAppStatus() != 1 ){
					Intent newIntent = new Intent("com.elratia.android.taxi.passenger.action.cancel");
					myApp.sendBroadcast(newIntent);
					Log.d("TAXI_PASSENGER", "");
					myApp.NotificationAlert();
				}
			}
			
			if(notificationUri!=null){
				if(notificationUri.equals("confirm_get_on") && myApp.getAppStatus() != 2 ){
					Intent newIntent = new Intent("com.elratia.android.taxi.passenger.action.confirm_get_on");
					myApp.sendBroadcast(newIntent);
					Log.d("TAXI_PASSENGER", "");
					myApp.NotificationAlert();
				}
			}
			
			
			// payloads below carry '@'-separated fields
			if(notificationUri!=null&& myApp.getAppStatus() == 2 ){
				// Example: "responseForNewOrder@a@b@c" splits into four parts and sends "a,b,c".
				// "responseForNewOrder@a@b@" gives only three parts, because split drops trailing
				// empty fields, so nothing is sent.
				String[] list = notificationUri.split("@");
				if(list.length==4&&list[0].equals("responseForNewOrder")){
					Intent newIntent = new Intent("com.elratia.android.taxi.passenger.action.response_for_new_order");
					newIntent.putExtra(
							"response_for_new_order", list[1]+","+list[2]+","+list[3]);
					myApp.sendBroadcast(newIntent);
					Log.d("TAXI_PASSENGER", "");
					myApp.NotificationAlert();
				}
			}
			
			if(notificationUri!=null){
				String[] list = notificationUri.split("@");
				if(list.length==4&&list[0].equals("reservation_order")){
					// The notification text is list[2], then list[3], then a fixed suffix; list[1]
					// is not used.
					myApp.sendNotification("", ""+list[2]+""+list[3]+" \ufffd\ufffd\u053c\ufffd\ufffd\ufffd\ufffd", ActivityReservation.class.getName(), this.getClass().getSimpleName(), 2);
					// commit writes synchronously, so the flag is stored before the handler
					// message below is sent.
					SharedPreferences.Editor editor = myApp.prefs.edit();
					editor.putInt("reservation_title", 1);
					editor.commit();
					Log.d("TAXI_PASSENGER", "");
					
					// Message 500 is sent only when activity01 exists and the reservation list is
					// not the current screen.
					if(myApp.activity01!=null&&!myApp.isCurrentReservationListActivity()){
						Message msg = new Message();
						msg.what = 500;
						myApp.activity01.getHandler().sendMessage(msg);
					}
				}
			}
			
			if(notificationUri!=null){
				String[] list = notificationUri.split("@");
				if(list.length==4&&list[0].equals("cancel_reservation_order")){
					myApp.sendNotification("", ""+list[2]+""+list[3]+" \ufffd\ufffd\u053c\ufffd\ufffd\ufffd\ufffd", ActivityReservation.class.getName(), this.getClass().getSimpleName(), 2);
					SharedPreferences.Editor editor = myApp.prefs.edit();
					editor.putInt("reservation_title", 1);
					editor.commit();
					Log.d("TAXI_PASSENGER", "");
				}
			}
			
			if(notificationUri!=null){
				if(notificationUri.equals("new_request_hint")){
					myApp.sendNotification("", "", ActivityReservation.class.getName(), this.getClass().getSimpleName(), 2);
					SharedPreferences.Editor editor = myApp.prefs.edit();
					editor.putInt("reservation_title", 1);
					editor.commit();
					Log.d("TAXI_PASSENGER", "");
					if(myApp.activity01!=null&&!myApp.isCurrentReservationListActivity()){
						Log.d("TAXI_PASSENGER", "");
						Message msg = new Message();
						msg.what = 500;
						myApp.activity01.getHandler().sendMessage(msg);
					}
				}
			}
			
			if(notificationUri!=null){
				if(notificationUri.equals("new_request_accepted")){
					myApp.sendNotification("", "", ActivityReservation.class.getName(), this.getClass().getSimpleName(), 2);
					SharedPreferences.Editor editor = myApp.prefs.edit();
					// This branch stores 0, while the hint and reservation_order branches store 1,
					// so whichever matching notification arrives last sets the flag.
					editor.putInt("reservation_title", 0);
					editor.commit();
					Log.d("TAXI_PASSENGER", "");
					if(myApp.activity01!=null&&!myApp.isCurrentReservationListActivity()){
						Log.d("TAXI_PASSENGER", "");
						Message msg = new Message();
						msg.what = 500;
						myApp.activity01.getHandler().sendMessage(msg);
					}
				}
			}
			
			// Example: "cancel_reservation_order_p2p@a@b@c" shows c before b and sets the flag to
			// 0. Extra fields beyond four are ignored, and a plain cancel_reservation_order URI
			// fails the startsWith test.
			if(notificationUri!=null && notificationUri.startsWith("cancel_reservation_order_p2p@")){
				String[] list = notificationUri.split("@");
				if(list.length >= 4){
					myApp.sendNotification("", ""+list[3]+""+list[2]+"", ActivityReservation.class.getName(), this.getClass().getSimpleName(), 2);
					SharedPreferences.Editor editor = myApp.prefs.edit();
					editor.putInt("reservation_title", 0);
					editor.commit();
				}
			}
			
			if(notificationUri!=null && notificationUri.startsWith("")){
				String[] list = notificationUri.split("@");
				// For exactly five fields, the text puts list[4] before list[3]; list[0] through
				// list[2] are not used.
				if(list.length == 5){
					myApp.sendNotification("", ""+list[4]+""+list[3]+"", ActivityReservation.class.getName(), this.getClass().getSimpleName(), 2);
				}
			}
			
			if(notificationUri!=null && notificationUri.startsWith("")){
				String[] list = notificationUri.split("@");
				if(list.length == 5){
					myApp.sendNotification("", ""+list[4]+""+list[3]+"", ActivityReservation.class.getName(), this.getClass().getSimpleName(), 2);
				}
			}

			
		}
		
	}

}
