/*
 * Asks the server to send an SMS authentication code to a phone number and routes the result to
 * the screen that asked for it. The constructor stores the activity, the phone number, a model
 * string naming the caller, and a type passed on to the server. run, on a background thread, sends
 * a GET with these values as query parameters, turns the reply into a message code, and picks the
 * activity Handler by model. Only "regist", "forgetPassword" and "verficationLogin" are routed;
 * for any other model the message is built but not sent.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityLogin;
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

public class SendAuthCodeTask implements Runnable , Constant{  
	
	Context mContext;
	
	MyApp myApp;
	
	// 1、定义
	Activity activity;
	
	private String phoneNum;	
	private String model;
	/**
	 * Sent as the type query parameter exactly as given.
	 */
	private int type;
	
	public SendAuthCodeTask(Context context, String phoneNum, String model, int type) {
		// 2、初始化
		this.mContext = context;
		this.myApp =(MyApp) ((Activity) mContext).getApplication();		
		this.activity = (Activity) context; 
		
		this.phoneNum = phoneNum;
		this.model = model;
		this.type = type;		
		Log.d("TAXI_PASSENGER","Thread SendAuthCodeTask started...");
	}
	@Override
	public void run() {
		// must not be interrupted
		if(!Thread.currentThread().isInterrupted()){		
		
			HttpClient httpclient = new DefaultHttpClient();			
			 
			String url =mContext.getResources().getString(R.string.api_http_url);			
			
			// The values go into the query string without URL encoding, so they must contain only
			// characters that are legal in a URL.
			url += "&module=Public&action=SendAuthCode&PhoneNo="+ this.phoneNum + "&type="+this.type ;
														
			System.out.println("url:"+url);
	  
			/**
			 * Process the HTTP Response
			 */
			String response = null;
			// msg.what stays 0 if the request throws or the JSON reply has no Result field.
			Message msg = new Message();
			try {
				HttpGet request = new HttpGet(url);  		
				
				response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER","response text:"+response);
					
				response = response.trim();
				if("error".equals(response)){ 
					// A bare "error" body means a server failure; any other body is parsed as
					// JSON.
					msg.what = 10000;	
				}else{			
					//首选判断是否有数据返回
					try {
						JSONObject jsonObj = new JSONObject(response);
						if(jsonObj.has("Result")){
							String result = jsonObj.getString("Result");
							
							if(result.equals("")){
								msg.what = 10002;	
							}else{
								// Result codes are turned into message codes by
								// SMresultEnum.getCodeIntByCode.
								msg.what = Constant.SMresultEnum.getCodeIntByCode(result);
							}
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
			
			// model must not be null, and the cast must match the real class of the activity, or a
			// ClassCastException is thrown.
			if(this.model .equals("regist")){
				((ActivityRegister) activity).getHandler().sendMessage(msg);				
			}else if(this.model .equals("forgetPassword")){
				((ForgetPasswordActivity) activity).getHandler().sendMessage(msg);						
			}else if(this.model .equals("verficationLogin")){
				((ActivityLogin) activity).getHandler().sendMessage(msg);						
			}			
		}
	}


		
}
