/*
 * Loads the logged-in passenger's call counts once, when the screen opens, and fills six text
 * views. A worker thread posts to passenger_statistics.faces. It sends handleMessage either the
 * parsed JSONObject with code 701 or a failure code of 703. handleMessage runs on the main thread
 * and writes each KEYS entry into the view at the same index in VIEWS.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The passenger's call statistics (old "more" menu, ActivityHelp): passenger_statistics.faces
 * (phoneNum, password) answers {"totalCount", "successCount", "cancelCount", "loginCount",
 * "badCallCount", "missCallCount"}.
 */
public class ActivityStatistics extends Activity implements Constant, Handler.Callback {

	/**
	 * KEYS and VIEWS are parallel arrays: the value under KEYS[i] is shown in VIEWS[i], so both
	 * must keep the same length and order.
	 */
	private static final String[] KEYS = { "totalCount", "successCount", "cancelCount", "loginCount",
			"badCallCount", "missCallCount" };
	private static final int[] VIEWS = { R.id.total_count, R.id.success_count, R.id.cancel_count, R.id.login_count,
			R.id.bad_call_count, R.id.miss_call_count };

	private MyApp myApp;
	private Handler handler;
	private TextView tvLoading;

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.staticstics);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);
		tvLoading = (TextView) findViewById(R.id.tvLoading);
		((LinearLayout) findViewById(R.id.backLayout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Without a passenger no request is made, and the loading text shows a login prompt
		// instead of counts.
		if (myApp.getCurPassenger() == null) {
			tvLoading.setText("请先登录。");
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				String response = myApp.postAsPassenger("passenger_statistics.faces", params);
				Message msg = new Message();
				msg.what = 703;
				// Only a body starting with "{" is parsed; anything else, null or a parse failure
				// leaves code 703 and no obj.
				if (response != null && response.startsWith("{")) {
					try {
						msg.obj = new JSONObject(response);
						msg.what = 701;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 701) {
			JSONObject obj = (JSONObject) msg.obj;
			for (int i = 0; i < KEYS.length; i++) {
				((TextView) findViewById(VIEWS[i])).setText(obj.optString(KEYS[i], "0"));
			}
			tvLoading.setVisibility(View.GONE);
		} else {
			tvLoading.setText("统计加载失败。");
		}
		return false;
	}
}
