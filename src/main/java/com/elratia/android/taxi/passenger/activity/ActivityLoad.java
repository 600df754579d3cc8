/*
 * Splash screen that adds one to the app-wide launch count and then picks one of two paths. If the
 * demo date string resource is set and already in the past, it shows the demo notice and stays on
 * screen. Otherwise, two seconds later, it closes itself and opens HomeActivity. The delayed jump
 * is posted on this activity's own Handler, so onDestroy can cancel it.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityLoad extends Activity implements Constant {
	MyApp myApp;
	private final Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load);
		myApp = ((MyApp) this.getApplication());
		
		setLaunchCount();
	}
	
	/**
	 * Reads, increments and stores the counter in MyApp before anything can return early, so a
	 * launch is counted even when the demo notice stops startup.
	 */
	private void setLaunchCount() {
		int count = myApp.getLaunchCount();
		count++;
		Log.d("TAXI_PASSENGER", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdcount:" + count);
		myApp.setLaunchCount(count);
		
		try {
			Date nowdate = new Date();
			String demoDate = this.getResources().getString(R.string.demo_date);
			// once the configured demo date has passed, show the demo notice instead of continuing
			if(demoDate.length() > 0) {
				// The string must match year-month-day. If parsing fails, the stack trace is
				// printed and the code goes on to schedule the normal jump to HomeActivity.
				DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date demoDay = sdf.parse(demoDate);
				boolean flag = demoDay.before(nowdate);
				if(flag) {
					findViewById(R.id.demolayout).setVisibility(View.VISIBLE);;
					// Returning here skips the postDelayed below, so no navigation is ever
					// scheduled and the notice stays up.
					return;
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				ActivityLoad.this.finish();
				Intent mainIntent = new Intent(ActivityLoad.this,HomeActivity.class);
				// Tells HomeActivity that it was opened from the splash screen rather than from
				// another screen.
				mainIntent.putExtra("source_activity", ActivityLoad.class.getSimpleName());
				ActivityLoad.this.startActivity(mainIntent);
			}
		}, 2000);
	}
	
	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// a splash that goes (rotation, Back) must not open HomeActivity later
		handler.removeCallbacksAndMessages(null);
	}
	
}
