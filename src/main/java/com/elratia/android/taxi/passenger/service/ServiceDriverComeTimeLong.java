/*
 * A started service that sends a "driver_come_time_long" broadcast once per second through a
 * java.util.Timer. The broadcast carries a counter that rises by one after each send. The counter
 * belongs to the service instance and is zero when the service is created. onDestroy cancels the
 * task and the timer and clears both fields.
 */
package com.elratia.android.taxi.passenger.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.Timer;
import java.util.TimerTask;

public class ServiceDriverComeTimeLong extends Service implements Constant {

	MyApp myApp;
	/**
	 * Read and incremented only on the Timer thread, so the value broadcast is the count of ticks
	 * sent before this one.
	 */
	private int intDriverComeTimeLong;
	private Timer driverComeTimeLongTimer;
	private TimerTask driverComeTimeLongTimerTask;

	@Override
	public void onCreate() {
		
		myApp = (MyApp) getApplication();
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.d("TAXI_PASSENGER", "------------ServiceDriverComeTimeLong onStartCommand()");
		
		// Each start cancels the running timer and replaces these fields. The counter is not reset,
		// so it continues from its current value.
		if (driverComeTimeLongTimer != null) driverComeTimeLongTimer.cancel();
		driverComeTimeLongTimerTask = new TimerTask() {

			@Override
			public void run() {
				
				Intent intentSend = new Intent( "com.elratia.android.taxi.passenger.action.driver_come_time_long" );
				// The extra holds the value before the increment. The first broadcast carries 0,
				// and the one sent three seconds later carries 3.
				intentSend.putExtra("driver_come_time_long", intDriverComeTimeLong );
				myApp.sendBroadcast(intentSend);
				
				intDriverComeTimeLong++;
			}
			
		};
		driverComeTimeLongTimer = new Timer();
		// A delay of 0 sends the first broadcast immediately, then every 1000 ms.
		driverComeTimeLongTimer.schedule(driverComeTimeLongTimerTask, 0, 1000);
		
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The task is cancelled before the timer, and each field is nulled so that a later start
		// or destroy skips what is already cancelled.
		if( driverComeTimeLongTimerTask != null)
		{
			driverComeTimeLongTimerTask.cancel();
			driverComeTimeLongTimerTask = null;
		}
		
		if( driverComeTimeLongTimer != null ) 
		{
			driverComeTimeLongTimer.cancel();
			driverComeTimeLongTimer = null;
		}
		
	}

}
