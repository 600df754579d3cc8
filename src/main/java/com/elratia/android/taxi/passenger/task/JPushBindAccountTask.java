/*
 * Registers the device's push registration id with the server for the logged-in passenger. run()
 * posts the current passenger's phone number and password, the id and a fixed device type through
 * StreamUtil, then logs and trims the reply. It posts no Message and changes no shared state.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.StreamUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 极光推送账号绑定异步任务
 * */
public class JPushBindAccountTask implements Runnable, Constant {
	Context mContext;
	String registrationID;
	Activity activity;
	MyApp myApp;
	public JPushBindAccountTask(Context context, String registrationID) {
		super();
		this.mContext = context;
		this.myApp = (MyApp) ((Activity) mContext).getApplication();
		activity = (Activity) context;
		this.registrationID = registrationID;
		Log.d("TAXI_PASSENGER", "Thread GetOnOrderTask started...");
	}
	
	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			String url = mContext.getResources().getString(R.string.api_http_url);
			url += "/taxi_passenger/bindloginAcccount.faces";
			Message msg = new Message();
			msg.what = 4003;
			
			String encoding = "utf-8";
			Map<String, String> params = new HashMap<String, String>();
			// Requires MyApp to hold a current passenger; if it is null, a NullPointerException is
			// thrown here.
			Passenger curPassenger = myApp.getCurPassenger();
			params.put("phoneNum", curPassenger.getPhoneNum());
			params.put("password", curPassenger.getPassword());
			params.put("registrationID", registrationID);
			// deviceType is always the literal a.
			params.put("deviceType", "a");
			Log.d("TAXI_PASSENGER", "url:" + url);
			String responseData = StreamUtil.sendHttpClientPOSTRequestString4ReturnId(url, params, encoding);
			Log.d("TAXI_PASSENGER", "response text:" + responseData);
			// A null reply ends the task with nothing further done.
			if(responseData == null) return;
			responseData = responseData.trim();
			if(responseData.equals("ok")){
				
			}else{
				
			}
		}
		
	}

}
