/*
 * Fetches the published advertisement with one blocking HTTP GET and reports the outcome to the
 * home screen. run() stores the parsed Advertisement on the shared MyApp, then posts a Message to
 * the HomeActivity handler whose what code says whether it worked.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.HomeActivity;
import com.elratia.android.taxi.passenger.entity.Advertisement;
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
 * 获取发布的广告异步任务
 * */
public class GetReleaseADTask implements Runnable, Constant {
	Context mContext;
	Activity activity;
	MyApp myApp;
	/**
	 * Casts the context to Activity. A context that is not an Activity therefore throws
	 * ClassCastException here, before the task ever runs.
	 */
	public GetReleaseADTask(Context context) {
		super();
		this.mContext = context;
		this.myApp = (MyApp) ((Activity) mContext).getApplication();
		activity = (Activity) context;
		Log.d("TAXI_PASSENGER", "Thread GetReleaseADTask started...");
	}
	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			// 获得从服务器更新的数据
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);
			// The module and action are appended as further query pairs, so the configured base
			// address must already end in a query string.
			url +="&module=Public&action=GetReleaseAD";
			System.out.println("url:"+url);
			Message msg = new Message();
			try {
				HttpGet request = new HttpGet(url);
				String responseData = httpclient.execute(request,
						new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + responseData);
				responseData = responseData.trim();
				// A body of exactly error yields code 10000. Any other body is treated as
				// advertisement JSON.
				if(responseData.equals("error")) {
					msg.what = 10000;
				}else {
					System.out.println("response:"+responseData);
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(responseData);
						if (jsonObj != null) {
							Advertisement advertisement = new Advertisement(jsonObj);
							// The advertisement is stored before the message is sent, so the
							// handler can read it when it sees 20009.
							myApp.setAdvertisement(advertisement);
							msg.what = 20009;
						 }
						
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
			((HomeActivity)activity).getHandler().sendMessage(msg);
		}
	}

}
