/*
 * Asks the server to push an order to a chosen driver, then reports the outcome to the waiting
 * screen through its Handler. The constructor keeps the calling activity and the application
 * object, so it must be built with an activity context that is an OrderWaitingActivity. run is
 * meant for a background thread. It builds form parameters from the current passenger's
 * credentials plus the order and driver ids, posts them, and turns the trimmed plain-text reply
 * into a message code.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.OrderWaitingActivity;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class PushOrderTask implements Runnable , Constant{  
	
	Context mContext;
	
	MyApp myApp;
	
	// 1、定义
	Activity activity;
	
	String orderId;   
	String driverPhoneNum;	
	
	public PushOrderTask(Context context, String driverPhoneNum, String orderId) {
		// 2、初始化
		this.mContext = context;
		// The context is cast to Activity to reach the application object; a context that is not
		// an Activity throws ClassCastException here.
		this.myApp =(MyApp) ((Activity) mContext).getApplication();		
		this.activity = (Activity) context; 
		
		this.orderId = orderId;
		this.driverPhoneNum = driverPhoneNum; 	
		Log.d("TAXI_PASSENGER","Thread PushOrderTask started...");
	}
	@Override
	public void run() {
		// must not be interrupted
		if(!Thread.currentThread().isInterrupted()){		
			Message msg = new Message();
			// 4003 is the fallback code, kept when the reply is neither "error" nor "ok" or when
			// the request throws.
			msg.what = 4003;
				
			HttpClient httpclient = new DefaultHttpClient();			
			 
			String url = mContext.getResources().getString(R.string.api_http_url);
			
			// A current passenger must be set, because the parameter lines below call its getters.
			Passenger curPassenger =  myApp.getCurPassenger();
			/* 必填参数
	         * phoneNum
	         * password
	         * orderId
	         * driverPhoneNum
	         */
	        url += "/taxi_passenger/pushOrderToDriver.faces";
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("phoneNum", curPassenger.getPhoneNum()));
	        params.add(new BasicNameValuePair("password", curPassenger.getPassword()));
	        params.add(new BasicNameValuePair("orderId", this.orderId));
	        params.add(new BasicNameValuePair("driverPhoneNum", driverPhoneNum));
			
			System.out.println("url:"+url);
	  
			/**
			 * Process the HTTP Response
			 */
			String response = null;
			try {
				HttpPost request = new HttpPost(url);
				// The form body is URL-encoded as UTF-8, so non-ASCII values are sent intact.
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				
				// BasicResponseHandler returns the body as a string and throws for status codes of
				// 300 or above, which leaves the fallback code in place.
				response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER","response text:"+response);
					
				response = response.trim();
				if("error".equals(response)){
					msg.what = 703;
				}else if("ok".equals(response)){
					msg.what = 1070;	
				}			
			} catch (Exception e) {
				// The exception is only printed; the finally block still sends msg, so the screen
				// gets exactly one message for each run.
				e.printStackTrace();					
			}	finally{
				((OrderWaitingActivity)activity).getHandler().sendMessage(msg);				
			}	
		}
	}
	
		
}
