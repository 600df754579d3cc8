/*
 * Fetches the passenger's yearly taxi use once, when the screen opens, and lists it. A worker
 * thread posts to car_statistics.faces and turns each array element into a Statistics object. It
 * sends the list with code 701, code 708 for an empty array, or 703 for anything it cannot parse.
 * handleMessage then runs on the main thread and either sets the adapter or shows a message text.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.adapter.Adaptestatisticslist;
import com.elratia.android.taxi.passenger.entity.Statistics;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Taxi use per year (MyRecordActivity's statistics row): car_statistics.faces (phoneNum,
 * password) answers a JSON array of {"year" (number), "km", "money" (number)}, listed with
 * Adaptestatisticslist.
 */
public class Activitycarstatistics extends Activity implements Constant, Handler.Callback {

	private MyApp myApp;
	private Handler handler;
	private TextView tvLoading;
	private ListView listView;

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carstatistics);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);
		tvLoading = (TextView) findViewById(R.id.tvLoading);
		listView = (ListView) findViewById(R.id.listview);
		((LinearLayout) findViewById(R.id.backLayout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (myApp.getCurPassenger() == null) {
			tvLoading.setText("请先登录。");
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				String response = myApp.postAsPassenger("car_statistics.faces", params);
				// The list is built in full on the worker thread and handed over in msg.obj; the
				// UI thread only reads it after the message arrives.
				List<Statistics> list = new ArrayList<Statistics>();
				Message msg = new Message();
				msg.what = 703;
				if (response != null && response.startsWith("[")) {
					try {
						JSONArray array = new JSONArray(response);
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							Statistics statistics = new Statistics();
							// the adapter parses year as an int and money as a double
							statistics.setYear(String.valueOf(Integer.parseInt(obj.optString("year").trim())));
							statistics.setKm(obj.optString("km", "0"));
							// parseDouble followed by valueOf gives a decimal form, so "12"
							// becomes "12.0"; a non-numeric money value fails the whole list, just
							// as a bad year does.
							statistics.setMoney(String.valueOf(Double.parseDouble(obj.optString("money").trim())));
							list.add(statistics);
						}
						// When an exception is caught, msg.what stays 703 and msg.obj is never
						// set, so rows parsed before the bad element are discarded.
						msg.what = list.isEmpty() ? 708 : 701;
						msg.obj = list;
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 701) {
			listView.setAdapter(new Adaptestatisticslist(this, (List<Statistics>) msg.obj, listView));
			tvLoading.setVisibility(View.GONE);
		} else if (msg.what == 708) {
			tvLoading.setText("暂无乘车记录。");
		} else {
			tvLoading.setText("统计加载失败。");
		}
		return false;
	}
}
