/*
 * Shows a waiting hint, sends one request as the current passenger on a worker thread, turns the
 * reply into a result code and closes the screen. onCreate does the setup and starts the thread,
 * which only posts a Message to the main-thread handler. handleMessage passes that code to the
 * subclass through onAnswer and then finishes. Subclasses supply the hint text, the page name and
 * the extra parameters.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the waiting screens that make one request and close (ActivityCancelOrder,
 * ActivityReservationCancel, ActivityReservationRequestReply), in the manner of
 * ActivityMyDriversDeleting: a hint while POST api_http_url/taxi_passenger/&lt;page&gt;
 * (phoneNum, password and the subclass's values) runs; the answer "ok" gives 701,
 * "login_error" 20010, another answer 703, no answer 702. Back closes without a result.
 */
public abstract class RequestWaitingActivity extends Activity implements Constant, Handler.Callback {

	protected MyApp myApp;
	private Handler handler;

	/**
	 * Text put into tvWaiting before the request starts.
	 */
	protected abstract String getHintText();

	/** The page name under /taxi_passenger/, e.g. "cancel_order.jsp". */
	protected abstract String getPage();

	/**
	 * Called once on the main thread, before the worker thread starts, with an empty map; the map
	 * is not changed after the thread reads it.
	 */
	protected abstract void putParams(Map<String, String> params);

	/** The answer (701, 702, 703 or 20010) arrived; the screen closes afterwards. */
	protected abstract void onAnswer(int what);

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hint);
		myApp = (MyApp) getApplication();
		// Created in onCreate, so it is bound to the main looper and handleMessage runs on the UI
		// thread.
		handler = new Handler(this);
		((TextView) findViewById(R.id.tvWaiting)).setText(getHintText());

		final Passenger passenger = myApp.getCurPassenger();
		// With nobody signed in, no request is sent and the screen reports the same code as a
		// rejected login.
		if (passenger == null) {
			onAnswer(20010);
			finish();
			return;
		}
		final Map<String, String> params = new HashMap<String, String>();
		putParams(params);
		new Thread(new Runnable() {
			public void run() {
				String response = myApp.postAsPassenger(getPage(), params);
				Message msg = new Message();
				// 702 stays when postAsPassenger returns null, meaning no answer came back.
				msg.what = 702;
				if (response != null) {
					// For example "ok" gives 701, "login_error" gives 20010, and any other text
					// such as "fail" gives 703.
					msg.what = response.equals("ok") ? 701 : response.equals("login_error") ? 20010 : 703;
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// If the user already pressed back, the late answer is dropped, so onAnswer never runs for
		// a closing screen.
		if (!isFinishing()) {
			onAnswer(msg.what);
			finish();
		}
		return false;
	}
}
