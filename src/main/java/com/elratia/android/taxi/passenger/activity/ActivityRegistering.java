/*
 * Waiting screen that runs TaskRegister on a worker thread and turns its outcome into an activity
 * result for the caller. The task reports through getHandler() to handleMessage, which forwards
 * 701, 702, 703 or 705 as the result and finishes. A 30-second timer finishes with 704 instead,
 * and after that point later messages are ignored. Pressing back twice in a row interrupts the
 * worker and finishes with 203.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.TaskRegister;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityRegistering extends Activity implements Constant, Handler.Callback,
		GestureDetector.OnGestureListener {
	private MyApp myApp;
	private Handler handler;
	/**
	 * Counts consecutive back presses. Any other key or any touch resets it to 0.
	 */
	private int intBackCount;
	/**
	 * Set by the timeout timer. Once it is true, handleMessage neither sets a result nor finishes.
	 */
	private boolean bTimeOut = false;
	Thread thread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.waiting);

		myApp = (MyApp) getApplication();
		handler = new Handler(this);

		((TextView) findViewById(R.id.tvWaiting)).setText("");

		thread = new Thread(new TaskRegister(this));
		thread.start();
		// Fires once after 30000 ms on the timer thread. It marks the timeout, then finishes with
		// result 704.
		Timer timeoutTimer=new Timer();
		timeoutTimer.schedule(new TimerTask(){
			
			@Override
			public void run() {
				bTimeOut=true;
				setResult(704);
				finish();			
			}

			},30000);
	}

	public Handler getHandler() {
		return handler;
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (!bTimeOut) {
			switch (msg.what) {
			case 701:
				setResult(701);
				break;
			case 702:
				setResult(702);
				break;
			case 703:
				setResult(703);
				break;
			case 705:
				setResult(705);
				break;
			// Any other code finishes with no result set, so the caller receives RESULT_CANCELED.
			default:
				break;
			}
			finish();
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			intBackCount++;
			// The first back press only shows a toast. The second in a row interrupts the worker
			// if it is alive and finishes with 203.
			if (intBackCount <= 1) {
				myApp.displayToast(getResources().getString(R.string.back_again_to_cancel));
			} else {
				if (thread != null && thread.isAlive()) {
					thread.interrupt();
				}
				setResult(203);
				this.finish();
			}
		} else {
			intBackCount = 0;
		}
		// Returns true for every key, so no key, back included, reaches the default handling.
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch breaks a back-press sequence, so two back presses separated by a touch need a
		// third press to cancel.
		intBackCount = 0;
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
