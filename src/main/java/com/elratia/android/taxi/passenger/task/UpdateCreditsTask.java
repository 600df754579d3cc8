/*
 * Sends a credit change for the current passenger to the KongtouStore UpdateCredits action and
 * acts on the JSON reply itself rather than messaging a Handler. Depending on Result, it either
 * starts GetClientDetailTask on a new thread to refresh the passenger's details from the server,
 * or shows a toast through MyApp. Network and parsing errors are only printed.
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

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCreditsTask implements Runnable , Constant{  
	
	Context mContext;
	
	MyApp myApp;
	
	// 1、定义
	Activity activity;
	
	private String credit;	//加积分
	private String touType;

	public UpdateCreditsTask(Context context,  String credit, String touType) {
		// 2、初始化
		this.mContext = context;
		// An Activity context is required here, because the application object is reached through
		// it.
		this.myApp =(MyApp) ((Activity) mContext).getApplication();		
		this.activity = (Activity) context; 
		this.credit = credit;
		this.touType = touType;		
		Log.d("TAXI_PASSENGER","Thread UpdateCreditsTask started...");
	}
	@Override
	public void run() {
		// must not be interrupted
		if(!Thread.currentThread().isInterrupted()){
			// A current passenger must be set; its id becomes the userID parameter.
			Passenger curPassenger =  myApp.getCurPassenger();
			HttpClient httpclient = new DefaultHttpClient();			
			 
			String url =mContext.getResources().getString(R.string.api_http_url);			
			//API接口
			url += "&module=KongtouStore&action=UpdateCredits&userID="+ curPassenger.getId() + "&credit="+this.credit +"" + touType;												
			System.out.println("url:"+url);
	  
			/**
			 * Process the HTTP Response
			 */
			String response = null;
			Message msg = new Message();
			try {
				HttpGet request = new HttpGet(url);  		
				
				response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER","response text:"+response);
				response = response.trim();
				msg.what = 10000;	
				// A reply containing "error" skips JSON parsing entirely.
				if(response.indexOf("error")>-1){ // when server error	
					msg.what = 10000;
				}else {
					//首选判断是否有数据返回
					try {
						JSONObject jsonObj = new JSONObject(response);
						// getString throws JSONException when Result is missing; that case, like
						// malformed JSON, lands in the catch below.
						String result = jsonObj.getString("Result");
						// This branch refreshes local data by starting GetClientDetailTask on a
						// separate thread, so run returns without waiting for it.
						if(result.equals("")){
							
							//同步积分到本地
							new Thread(new GetClientDetailTask(mContext)).start();
						}else if(result.equals("")){
							myApp.displayToast("");
						}else if(result.equals("")){
							myApp.displayToast("");
						}else if(result.equals("")){
							myApp.displayToast("");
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
						
		}
	}
		
}
