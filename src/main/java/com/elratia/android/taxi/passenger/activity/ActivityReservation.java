package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.adapter.AdapterReservation;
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
 * Reservation list, opened from the notifications of NotificationReceiver (which sets the int
 * preference "reservation_title": 1 = my reservations, 0 = other passengers' ones to share).
 * reservation_orders.faces (phoneNum, password, type "mine"|"others") answers a JSON array of
 * reservations in the form ActivityReservationDetail reads (orderId, useTime in milliseconds,
 * destination, driverId, newRequestNum, passenger {id, imageType, name, type, distance, label...});
 * it is kept as MyApp's reservation orders, listed with AdapterReservation, and a row opens
 * ActivityReservationDetail with "reservation_order_index" (a result of RESULT_OK or 2101 reloads).
 */
public class ActivityReservation extends Activity implements Constant, Handler.Callback {

	private static final int REQUEST_DETAIL = 1;

	private MyApp myApp;
	private Handler handler;
	private ListView listView;
	private TextView tvLoading;
	private TextView mineTab;
	private TextView othersTab;
	private int title;

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reservation_orders);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);
		listView = (ListView) findViewById(R.id.listview);
		tvLoading = (TextView) findViewById(R.id.tvLoading);
		mineTab = (TextView) findViewById(R.id.tv_mine);
		othersTab = (TextView) findViewById(R.id.tv_others);

		((LinearLayout) findViewById(R.id.backLayout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mineTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show(1);
			}
		});
		othersTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show(0);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(ActivityReservation.this, ActivityReservationDetail.class);
				i.putExtra("reservation_order_index", String.valueOf(id));
				startActivityForResult(i, REQUEST_DETAIL);
			}
		});
		show(myApp.prefs != null ? myApp.prefs.getInt("reservation_title", 1) : 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		myApp.currentActivity = ActivityReservation.class.getName();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (ActivityReservation.class.getName().equals(myApp.currentActivity)) {
			myApp.currentActivity = "";
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_DETAIL && (resultCode == RESULT_OK || resultCode == 2101)) {
			show(title);
		}
	}

	private void show(final int which) {
		title = which;
		mineTab.setSelected(which == 1);
		othersTab.setSelected(which != 1);
		listView.setAdapter(null);
		tvLoading.setVisibility(View.VISIBLE);
		if (myApp.getCurPassenger() == null) {
			tvLoading.setText("请先登录。");
			return;
		}
		tvLoading.setText("正在加载…");
		new Thread(new Runnable() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("type", which == 1 ? "mine" : "others");
				String response = myApp.postAsPassenger("reservation_orders.faces", params);
				Message msg = new Message();
				msg.what = 703;
				if (response != null && response.startsWith("[")) {
					try {
						JSONArray array = new JSONArray(response);
						myApp.setReservationOrders(array);
						msg.obj = toRows(array);
						msg.what = array.length() == 0 ? 708 : 701;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (response != null && response.equals("login_error")) {
					msg.what = 20010;
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	/** The rows AdapterReservation shows; "index" is the place in MyApp's reservation orders. */
	private static List<HashMap<String, String>> toRows(JSONArray array) throws JSONException {
		List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			JSONObject passenger = obj.optJSONObject("passenger");
			if (passenger == null) {
				passenger = new JSONObject();
			}
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("index", String.valueOf(i));
			row.put("passenger_id", passenger.optString("id", "0"));
			row.put("image_type", passenger.optString("imageType", ""));
			row.put("name", passenger.optString("name", ""));
			row.put("type", passenger.optString("type", ""));
			row.put("distance", passenger.optString("distance", ""));
			row.put("label", passenger.optString("label", ""));
			row.put("time", obj.optString("useTime", "0"));
			row.put("destination", obj.optString("destination", ""));
			row.put("driver_id", obj.optString("driverId", "0"));
			row.put("new_request_num", obj.optString("newRequestNum", "0"));
			rows.add(row);
		}
		return rows;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 701:
			listView.setAdapter(new AdapterReservation(this, (List<HashMap<String, String>>) msg.obj, listView));
			tvLoading.setVisibility(View.GONE);
			break;
		case 708:
			tvLoading.setText("暂无预约。");
			break;
		case 20010:
			tvLoading.setText("登录失败。");
			break;
		default:
			tvLoading.setText("预约加载失败。");
			break;
		}
		return false;
	}
}
