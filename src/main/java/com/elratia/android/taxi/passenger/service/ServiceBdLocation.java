/*
 * A started service with two background jobs. On creation, if the user is logged in, it builds a
 * ThreadManager and starts it, then publishes it in a static field, but only when the manager
 * obtained a socket. Each start command launches a thread that checks every second whether the
 * app's process is in the foreground and writes the result to MyApp.setBackground. onDestroy ends
 * the polling loops and stops and clears the shared manager.
 */
package com.elratia.android.taxi.passenger.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elratia.android.socket.ThreadManager;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.List;

public class ServiceBdLocation extends Service implements Constant {

	private static final String TAG = "ServiceBdLocation";
	
	
	MyApp myApp;

	/**
	 * Static, so other code can reach the manager through getSocketThreadManager. It stays null
	 * until the onCreate thread publishes it and after stopSocket runs.
	 */
	public static ThreadManager socketThreadManager;
	
	public static ThreadManager getSocketThreadManager() {
		return socketThreadManager;
	}

	public void setSocketThreadManager(ThreadManager socketThreadManager) {
		ServiceBdLocation.socketThreadManager = socketThreadManager;
	}
	
	private ActivityManager activityManager;

	private String packageName;

	private boolean isStop = false;

	@Override
	public void onCreate() {

		myApp = (MyApp) getApplication();

		// The manager is built and started on a separate thread, not on the service's main thread.
		// It is published only after it has been started.
		new Thread() {
			@Override
			public void run() {
				if (myApp.isLogin()) {
					ThreadManager manager = new ThreadManager(ServiceBdLocation.this);
					if (manager.getSocket() != null) {
						manager.start();
						setSocketThreadManager(manager);
					}
				}
			}

		}.start();

		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "-----------------ServiceBdLocation  onStartCommand()");
		
		// Both fields are assigned before the polling thread starts, because isAppOnForeground
		// reads them.
		activityManager = (ActivityManager)(this.getSystemService(Context.ACTIVITY_SERVICE));
		packageName = this.getPackageName();
		
		System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		

		// Checks once per second whether the app is in the foreground
		new Thread() {
			@Override
			public void run() {
				try 
				{
					// Every onStartCommand call starts another polling thread. All of them stop
					// once onDestroy sets isStop, after their current sleep finishes.
					while (!isStop) 
					{
						Thread.sleep(1000);
						if (isAppOnForeground() == true) 
						{
							myApp.setBackground(false);
						} 
						else 
						{
							myApp.setBackground(true);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();
		
		// START_STICKY asks the system to recreate the service if it kills it.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		isStop=true;
		stopSocket();
	}
	
	
	/**
	 * Returns true only when a running process has the same name as the package and reports
	 * IMPORTANCE_FOREGROUND. A null process list gives false.
	 */
	public boolean isAppOnForeground() {
		boolean isAppOnForeground = false;
		
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return isAppOnForeground;
		}
		
		for (RunningAppProcessInfo appProcess : appProcesses) {
			
			if (appProcess.processName.equals(packageName) && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				isAppOnForeground = true;
				
				break;
			}
		}
		return isAppOnForeground;
	}
	
	
	/**
	 * Stops the shared manager and clears it, so a second call only logs that the manager is null.
	 */
	private void stopSocket()
	{
		Log.d(TAG, "-----------------ServiceBdLocation stopSocket");
		if(socketThreadManager != null)
		{		
			socketThreadManager.stop();
			socketThreadManager = null;
		}
		else
		{
			Log.d(TAG, "-----------------ServiceBdLocation socketThreadManager is null");
		}
	}

}
