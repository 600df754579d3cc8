/*
 * Background job that asks the server for the current passenger's bond id and reports it to
 * OrderComfirmActivity. run builds the URL with the phone number in the query and puts the
 * password in a form body through StreamUtil.passwordForm. It executes the POST with a fresh
 * DefaultHttpClient and turns the reply into a Message: 1074 carrying the id in a Bundle, 20010,
 * or the preset 4003. The message is sent to the activity's handler on every path once run starts
 * uninterrupted.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.OrderComfirmActivity;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.StreamUtil;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询乘客已缴的保证金：get_bond.faces?phoneNum=，password 在POST正文里
 * 回复 {"bondId":n} → 1074（Bundle "bondId" 十进制字符串）；login_error → 20010；其它 → 4003
 */
public class GetBondTask implements Runnable, Constant {
	Context mContext;
	MyApp myApp;
	OrderComfirmActivity activity;

	public GetBondTask(Context context) {
		this.mContext = context;
		this.myApp = (MyApp) ((Activity) mContext).getApplication();
		this.activity = (OrderComfirmActivity) context;
		Log.d("TAXI_PASSENGER", "Thread GetBondTask started...");
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			Passenger curPassenger = myApp.getCurPassenger();
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);
			url += "/taxi_passenger/get_bond.faces?phoneNum=" + curPassenger.getPhoneNum();
			Log.d("TAXI_PASSENGER", "url:" + url);
			String password = curPassenger.getPassword(); // 密码放在POST正文里，不进地址
			Message msg = new Message();
			// 4003 is preset so that an IOException, a non-JSON reply or a JSON object without
			// bondId all end with the same code.
			msg.what = 4003;
			try {
				HttpPost request = new HttpPost(url);
				request.setEntity(StreamUtil.passwordForm(password));
				// BasicResponseHandler returns the body only for a success status; any other
				// status raises HttpResponseException, an IOException, which keeps 4003.
				String response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + response);
				response = response.trim();
				if (response.equals("login_error")) {
					msg.what = 20010;
				} else if (!response.equals("forbidden") && !response.equals("error")) {
					try {
						JSONObject jsonObj = new JSONObject(response);
						if (jsonObj.has("bondId")) {
							Bundle bundle = new Bundle();
							// getInt accepts a JSON number or a numeric string, so 12 or "12" is
							// stored as the decimal string "12"; a non-numeric value throws
							// JSONException and leaves 4003.
							bundle.putString("bondId", jsonObj.getInt("bondId") + "");
							msg.setData(bundle);
							msg.what = 1074;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			activity.getHandler().sendMessage(msg);
		}
	}
}
