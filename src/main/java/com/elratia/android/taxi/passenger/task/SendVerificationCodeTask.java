/*
 * Asks the server's send_sms endpoint to text a verification code to a phone number and reports
 * the result to ActivityLogin's Handler. The constructor keeps the activity, which must be an
 * ActivityLogin. run, on a background thread, sends one GET and maps the trimmed plain-text reply
 * to a message code.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityLogin;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class SendVerificationCodeTask implements Runnable , Constant{  
	
	Context mContext;
	
	MyApp myApp;
	
	// 1、定义
	Activity activity;
	
	private String phoneNum;	
	
	public SendVerificationCodeTask(Context context, String phoneNum) {
		// 2、初始化
		this.mContext = context;
		this.myApp =(MyApp) ((Activity) mContext).getApplication();		
		this.activity = (Activity) context; 
		
		this.phoneNum = phoneNum;		
		Log.d("TAXI_PASSENGER","Thread SendVerificationCodeTask started...");
	}
	@Override
	public void run() {
		// must not be interrupted
		if(!Thread.currentThread().isInterrupted()){		
		
			HttpClient httpclient = new DefaultHttpClient();			
			 
			String url =mContext.getResources().getString(R.string.api_http_url);			
			
			// The phone number is appended as the phoneNum query parameter without URL encoding.
			url += "/taxi_passenger/send_sms.faces?phoneNum="+ this.phoneNum;
														
			System.out.println("url:"+url);
	  
			/**
			 * Process the HTTP Response
			 */
			String response = null;
			// what stays 0 when the request fails or the reply is neither "error" nor "ok"; the
			// message is sent in every case.
			Message msg = new Message();
			try {
				HttpGet request = new HttpGet(url);  		
				
				response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER","response text:"+response);
					
				response = response.trim();
				// "error" maps to 10000 and "ok" maps to 10002.
				if("error".equals(response)){
					msg.what = 10000;	
				}else if( "ok".equals(response)){
					msg.what = 10002;					
				}						
			} catch (ClientProtocolException e) {
				e.printStackTrace();					
			} catch (IOException e) {
				e.printStackTrace();
			}
			((ActivityLogin)activity).getHandler().sendMessage(msg);		
		}
	}

		
}
