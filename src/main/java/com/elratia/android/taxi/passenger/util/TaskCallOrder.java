/*
 * Records on the server that the passenger called a driver directly, with one POST to call_order.
 * The phone, passenger id, driver id and type travel in the query string and the password hash in
 * the form body. Nothing is reported back: the reply is only logged and failures are printed, so
 * the caller goes on whatever the result.
 */
package com.elratia.android.taxi.passenger.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 记录一次直接打给司机的叫车（type 2 = 电话）：call_order.faces?phone_num=&passenger_id=&driver_id=&type=，password 在POST正文里
 * 电话随即拨出，不回消息
 */
public class TaskCallOrder implements Runnable, Constant {

	private Context mContext;
	private MyApp myApp;
	private int type;
	private String driverId;

	public TaskCallOrder(Context context, int type, String driverId) {
		this.mContext = context;
		// The context must be an Activity, since its application is cast to MyApp.
		this.myApp = (MyApp) ((Activity) context).getApplication();
		this.type = type;
		this.driverId = driverId;
		Log.d("TAXI_PASSENGER", "Thread TaskCallOrder started...");
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);
			url += "/taxi_passenger/call_order.faces?phone_num=" + myApp.getAccount()[1];
			String password = MD5.makeMD5Str(myApp.getAccount()[2]); // 密码放在POST正文里，不进地址
			url += "&passenger_id=" + myApp.getPassengerId() + "&driver_id=" + driverId + "&type=" + type;
			try {
				HttpPost request = new HttpPost(url);
				request.setEntity(StreamUtil.passwordForm(password));
				// BasicResponseHandler throws HttpResponseException, an IOException, for a status
				// of 300 or above, so such replies end in the catch below.
				String response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + response);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
