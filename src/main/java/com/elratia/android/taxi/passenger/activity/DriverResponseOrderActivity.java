/*
 * Waiting screen that closes itself and hands a status code back to the caller when its Handler
 * receives message 701, 702, 703, 705, 706 or 707. The cancel row closes it with RESULT_OK
 * instead. The Handler is bound to this activity as its callback and is exposed through
 * getHandler. A Timer ticks once a second, and each tick increments timeFirst on the UI thread
 * while isRunning is true. A broadcast receiver is created in onCreate, registered in onResume and
 * unregistered in onPause, so it listens only while the screen is in the foreground.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Driver;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.Timer;
import java.util.TimerTask;

public class DriverResponseOrderActivity extends Activity implements Constant,Handler.Callback {

	private MyApp myApp;   
	private Handler handler;
	private TextView driverNameText;    //司机名称
	private TextView distanctText;      //距离
	LinearLayout cancelLayout;
	private int intBackCount;
	private BroadcastReceiver receiver; //司机响应广播
	
	Driver car;
	
	Timer timer = new Timer();
	Thread thread;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_response_order);
		myApp = (MyApp) getApplication();
		// A Handler built on the main thread runs handleMessage there, on the same thread where
		// setResult and finish are called.
		handler = new Handler(this);
		findView();
		setListen();
		// The first tick comes after one second, then one tick every second until onDestroy
		// cancels the timer.
		timer.schedule(task,1000,1000);
		isRunning =true;
		// The receiver must exist before onResume registers it; onCreate always runs before the
		// first onResume, so it is non-null by then.
		initReceiver();   //广播监听
	}

	public void findView() {
		driverNameText = (TextView)findViewById(R.id.driverNameText);
		distanctText = (TextView)findViewById(R.id.distanctText);
		cancelLayout = (LinearLayout)findViewById(R.id.cancelLayout);
	}

	public void setListen() {
		cancelLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				// The result carries an empty Intent, so the caller gets RESULT_OK with no extras.
				DriverResponseOrderActivity.this.setResult(RESULT_OK, data);
				finish();
			}
		});
	}
	
	public Handler getHandler() {
		return handler;
	}

	/**
	 * The message's what value becomes the activity result; 704 or any other value is ignored and
	 * the screen stays. Returning false lets the Handler's own handleMessage see the message too.
	 */
	public boolean handleMessage(Message msg) {
		//将状态码作为结果返回
		switch(msg.what) {
			case 701:
				this.setResult(701);
				finish();
				break;
			case 702:
				this.setResult(702);
				finish();
				break;
			case 703:
				this.setResult(703);
				finish();
				break;
			case 705:
				this.setResult(705);
				finish();
				break;
			case 706:
				this.setResult(706);
				finish();
				break;
			case 707:
				this.setResult(707);
				finish();
				break;
		}
		return false;
	}

	protected void onDestroy() {
		// Without cancel the Timer thread keeps firing after the activity is gone.
		timer.cancel();
		super.onDestroy();
	}
	
	//暂停时注销广播
	protected void onPause() {
		super.onPause();
		// Unregistering must pair with the registration in onResume; unregistering a receiver that
		// is not registered throws IllegalArgumentException.
		unregisterReceiver(receiver);
	}
	
	protected void onResume() {
		Log.d("TAXI_PASSENGER","onResume");
		super.onResume();
		registerReceiver();
	}
	
	/*
	 * 广播收听有无司机响应
	 */
	private void initReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				intent.getAction().equals("reveive_driver_resopnse_success");
			}
		};
	}
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("reveive_driver_resopnse_success"); //进入监听状态  
		registerReceiver(receiver, filter);
	}
	
	boolean isRunning=false;
	private int timeFirst=0;
	private int LIMIT_COUNT=3;

	TimerTask task = new TimerTask() {		
		@Override          
		public void run() {
			// TimerTask runs on the Timer's background thread, so the counter is moved to the UI
			// thread and is only touched there.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(isRunning){
						timeFirst++;
					}
				}
			});
		}   
   };
}
