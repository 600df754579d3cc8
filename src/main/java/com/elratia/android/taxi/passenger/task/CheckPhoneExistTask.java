/*
 * Asks the server whether a phone number is already registered and reports the answer to the
 * registration screen. run sends a GET to chk_phone_num.faces with the number as a query parameter
 * and maps the plain-text reply to a Message code.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityRegister;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 
 *手机号验证
 */
public class CheckPhoneExistTask implements Runnable, Constant {
	Context mContext;
	MyApp myApp;
	Activity activity;
	private String phoneNum;
	private String model;
	private int type;
	
	public CheckPhoneExistTask(Context context, String phoneNum, String model, int type) {
		mContext = context;
		// The context must be an Activity whose application is MyApp, or this cast throws.
		myApp = (MyApp)((Activity)mContext).getApplication();
		activity = (Activity)context;
		this.phoneNum = phoneNum;
		this.model = model;
		this.type = type;
		Log.d("TAXI_PASSENGER", "Thread CheckPhoneExistTask started...");
	   }

	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);
			url+="/taxi_passenger/chk_phone_num.faces?phone_num="+phoneNum;
			System.out.println("url:"+url);
			Message msg = new Message();//先创建一个消息实例，方便向线程类发送消息。
			try {
				HttpGet request = new HttpGet(url);
				String response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + response);
				// The trimmed body is matched exactly: "error" gives 10000, "phone_num_exists"
				// gives 30003 and "ok" gives 30017. Any other text, or a network failure, leaves
				// what at 0.
				response = response.trim();
				if (response.equals("error")) {
					msg.what = 10000;
				} else if (response.equals("phone_num_exists")) {
					msg.what = 30003;
				} else if (response.equals("ok")) {
					msg.what = 30017;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Only model "regist" sends the message, and the activity must then be an
			// ActivityRegister.
			if(model.equals("regist")){
			((ActivityRegister) activity).getHandler().sendMessage(msg);
	     	}
	    }
	}
}
