/*
 * Asks the server where the driver of a past order is now and how far away, then writes the answer
 * onto the driver object that MyApp holds as historyDriver. The constructor takes the application
 * from the Activity context. run makes one blocking GET on whatever thread executes it. No message
 * goes back to the caller, so the only way to see the result is to read myApp.historyDriver after
 * the task has run. Network and JSON failures are printed and leave the driver untouched.
 */
package com.elratia.android.taxi.passenger.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Driver;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定位历史订单的司机：query_driver_distance.faces?phone_num=&car_code=
 * 回复 {"lati":…,"longi":…,"distance":…} → 写入 myApp.historyDriver（调用界面已关闭，不回消息）
 */
public class QueryDistanceTask implements Runnable, Constant {

	private Context mContext;
	private MyApp myApp;
	private String phoneNum;
	private String carCode;

	public QueryDistanceTask(Context context, String phoneNum, String carCode) {
		this.mContext = context;
		// The context must be an Activity; any other Context fails here with a ClassCastException.
		this.myApp = (MyApp) ((Activity) context).getApplication();
		this.phoneNum = phoneNum;
		this.carCode = carCode;
		Log.d("TAXI_PASSENGER", "Thread QueryDistanceTask started...");
	}

	@Override
	public void run() {
		// The interrupt flag is checked once, before the request; interrupting the thread during
		// the request does not stop it.
		if (!Thread.currentThread().isInterrupted()) {
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);
			url += "/taxi_passenger/query_driver_distance.faces?phone_num=" + phoneNum + "&car_code=" + carCode;
			Log.d("TAXI_PASSENGER", "url:" + url);
			try {
				HttpGet request = new HttpGet(url);
				String response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + response);
				response = response.trim();
				// The server answers a rejection with these bare words instead of JSON; any other
				// reply text is parsed as a JSON object.
				if (!response.equals("error") && !response.equals("forbidden")) {
					JSONObject obj = new JSONObject(response);
					Driver driver = myApp.historyDriver;
					// With no historyDriver nothing is written. lati and longi are required, since
					// getDouble throws JSONException when a key is absent. distance is optional:
					// optInt gives 0 when it is missing.
					if (driver != null) {
						driver.setLati(obj.getDouble("lati"));
						driver.setLongi(obj.getDouble("longi"));
						driver.setDistance(obj.optInt("distance"));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
