/*
 * Reacts to network changes using a counter kept in MyApp. Each broadcast while the network is
 * down raises the counter, and the first one shows a hint dialog if the app's task is on top. When
 * the network comes back after at least one such broadcast, and ServiceIm is running, ServiceIm
 * and NotificationService are restarted. The counter is then reset.
 */
package com.elratia.android.taxi.passenger.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.androidpn.client.NotificationService;
import com.elratia.android.taxi.passenger.im.ServiceIm;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

public class ReceiverNetworkStatusChanged extends BroadcastReceiver implements Constant {

	MyApp myApp;
	
	@Override
	public void onReceive(Context context, Intent intent) {

		myApp = (MyApp) context.getApplicationContext();
		
		if(myApp.isNetworkAvailable())
		{
			// A count above zero means an outage was seen since the last available broadcast, so
			// the restart happens once per recovery and not on every available broadcast.
			if(myApp.getReceivedNetworkNotAvailableCount() > 0)
			{
				String serviceName = ServiceIm.class.getName();
				if (myApp.isServiceRunning(serviceName)) 
				{
					Intent intentImService = new Intent().setClassName(context, serviceName);
					System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3 \ufffd\ufffd\ufffd\ufffdim");
					// Stopping and then starting each service makes it start again and pick up the
					// restored network.
					context.stopService(intentImService);
					context.startService(intentImService);
					context.stopService(new Intent(context, NotificationService.class));
					context.startService(new Intent(context, NotificationService.class));
				}
			}
			myApp.setReceivedNetworkNotAvailableCount(0);
		}
		else
		{
			myApp.setReceivedNetworkNotAvailableCount(myApp.getReceivedNetworkNotAvailableCount()+1);
			
			ActivityManager am = (ActivityManager) myApp.getSystemService(Context.ACTIVITY_SERVICE);
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
			
			// The hint is shown only when the count is exactly 1. Two unavailable broadcasts in a
			// row raise it to 1 and then 2, so the dialog appears once per outage.
			if (cn.getPackageName().equals(myApp.getPackageName()) && myApp.getReceivedNetworkNotAvailableCount() == 1) {
				myApp.displayAlertDialog(myApp.getResources().getString(R.string.network_not_available_hint));
			}
		}
	}
}
