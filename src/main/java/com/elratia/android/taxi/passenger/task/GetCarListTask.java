/*
 * Background job that fetches drivers near a coordinate, optionally filtered by service type,
 * stores them on MyApp and notifies the calling screen. run GETs the nearby-drivers URL and treats
 * "no_data" as an empty list. It parses any other reply except "error" as a JSON array of Driver
 * objects and replaces myApp's current driver list before signalling 701. The waiting screen
 * receives every outcome, while the home screens are notified only on success.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.HomeActivity;
import com.elratia.android.taxi.passenger.activity.HomeActivity_bak;
import com.elratia.android.taxi.passenger.activity.OrderWaitingActivity;
import com.elratia.android.taxi.passenger.entity.Driver;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 获取附近的车辆：nearby_drivers.faces?lati=&longi=[&serviceType=]
 * 回复司机JSON数组（空数组或 no_data = 没有车辆）→ myApp.setCurDriverList → 701；
 * 失败时首页不提示，等待页收到 4003
 */
public class GetCarListTask implements Runnable, Constant {
	Context mContext;
	MyApp myApp;
	Activity activity;
	private String lati;
	private String longi;
	private String fromActivity;
	private String serviceType;

	public GetCarListTask(Context context, String lati, String longi, String fromActivity) {
		// The four-argument form passes a null serviceType, which leaves the serviceType parameter
		// out of the URL.
		this(context, lati, longi, fromActivity, null);
	}

	public GetCarListTask(Context context, String lati, String longi, String fromActivity, String serviceType) {
		this.mContext = context;
		this.myApp = (MyApp) ((Activity) mContext).getApplication();
		this.activity = (Activity) context;
		this.lati = lati;
		this.longi = longi;
		this.fromActivity = fromActivity;
		this.serviceType = serviceType;
		Log.d("TAXI_PASSENGER", "Thread GetCarListTask started...");
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);
			// lati and longi are concatenated as given: lati "31.2" and longi "121.5" produce
			// ...nearby_drivers.faces?lati=31.2&longi=121.5.
			url += "/taxi_passenger/nearby_drivers.faces?lati=" + lati + "&longi=" + longi;
			if (serviceType != null) {
				url += "&serviceType=" + serviceType;
			}
			Log.d("TAXI_PASSENGER", "url:" + url + " from:" + fromActivity);
			Message msg = new Message();
			msg.what = 4003;
			try {
				HttpGet request = new HttpGet(url);
				String response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + response);
				response = response.trim();
				// The empty list is created first so that "no_data" and an empty JSON array both
				// store an empty list rather than null.
				List<Driver> driverList = new ArrayList<Driver>();
				if (response.equals("no_data")) {
					myApp.setCurDriverList(driverList);
					msg.what = 701;
				} else if (!response.equals("error")) {
					try {
						JSONArray array = new JSONArray(response);
						for (int i = 0; i < array.length(); i++) {
							driverList.add(new Driver(array.getJSONObject(i)));
						}
						// The list is stored only after the whole array has parsed; a
						// JSONException on any element keeps the previous driver list and the 4003
						// code.
						myApp.setCurDriverList(driverList);
						msg.what = 701;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// OrderWaitingActivity gets the message whatever its code; an activity of any type
			// other than the three checked here gets nothing.
			if (activity instanceof OrderWaitingActivity) {
				((OrderWaitingActivity) activity).getHandler().sendMessage(msg);
			} else if (msg.what == 701) {
				if (activity instanceof HomeActivity) {
					((HomeActivity) activity).getHandler().sendMessage(msg);
				} else if (activity instanceof HomeActivity_bak) {
					((HomeActivity_bak) activity).getHandler().sendMessage(msg);
				}
			}
		}
	}
}
