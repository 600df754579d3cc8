/*
 * Sends a phone number and a verification key to the server's AuthenticatePhoneByCode action and
 * reports the outcome to the registration or forgot-password screen. run builds a GET URL from the
 * api_http_url resource, turns the JSON Result code into a Message code, and uses model to choose
 * the receiving handler.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityRegister;
import com.elratia.android.taxi.passenger.activity.ForgetPasswordActivity;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *验证码类
 */
public class AuthenticatePhoneByCodeTask implements Runnable, Constant {
	Context mContext;
	MyApp myApp;
	Activity activity;
	private String phoneNum;
	private String key;
	/**
	 * Either "regist" or "forgetPassword"; with any other value run sends nothing.
	 */
	private String model;
	private String type;
	
	public AuthenticatePhoneByCodeTask(Context context, String phoneNum, String key, String model, String type) {
		mContext = context;
		myApp = (MyApp)((Activity)mContext).getApplication();
		activity = (Activity)context;
		this.phoneNum = phoneNum;
		this.key = key;
		this.model = model;
		this.type = type;
		Log.d("TAXI_PASSENGER", "Thread SendAuthCodeTask started...");
	   }

	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);
			url+="&module=Public&action=AuthenticatePhoneByCode";
			url+="&key="+key+"&PhoneNo="+phoneNum+"&type="+type;
			System.out.println("url:"+url);
			Message msg = new Message();//先创建一个消息实例，方便向线程类发送消息。
			try {
				HttpGet request = new HttpGet(url);
				String response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + response);
				response = response.trim();
				// Only a body exactly equal to "error" after trimming maps to 10000; a body that
				// merely contains the word is parsed as JSON.
				if (response.equals("error")) {
					msg.what = 10000;
				} else {
					try {
						JSONObject jsonObj = new JSONObject(response);// 将获取到的String转换为JSONObject
						String result = jsonObj.getString("Result");
						// SM0009 maps straight to 10009; every other code goes through
						// Constant.SMresultEnum.
						if(result.equals("SM0009")){
							msg.what = 10009;			
						}else{
							msg.what = Constant.SMresultEnum.getCodeIntByCode(result);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The activity must be of the class that matches model, or the cast throws.
			if(model.equals("regist")){
			  ((ActivityRegister) activity).getHandler().sendMessage(msg);
			}else if(model.equals("forgetPassword")){
			  ((ForgetPasswordActivity) activity).getHandler().sendMessage(msg);
			}
			}
	     }
}
