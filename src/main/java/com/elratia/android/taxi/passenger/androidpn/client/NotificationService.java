package com.elratia.android.taxi.passenger.androidpn.client;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * The push service: while it runs it receives Constants.ACTION_SHOW_NOTIFICATION broadcasts
 * and hands each to a NotificationReceiver with this service as the Context, which that
 * receiver requires (a registered receiver is not always given the registering Context).
 */
public class NotificationService extends Service {

	private static final String LOGTAG = LogUtil.makeLogTag(NotificationService.class);

	private NotificationReceiver notificationReceiver;

	private final BroadcastReceiver forwarder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (notificationReceiver != null) {
				notificationReceiver.onReceive(NotificationService.this, intent);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOGTAG, "onCreate()...");
		notificationReceiver = new NotificationReceiver();
		IntentFilter filter = new IntentFilter(Constants.ACTION_SHOW_NOTIFICATION);
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(forwarder, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(forwarder, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(LOGTAG, "onDestroy()...");
		if (notificationReceiver != null) {
			unregisterReceiver(forwarder);
			notificationReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
