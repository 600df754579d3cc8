/*
 * Asks the server for the newest app version and hands the parsed Version to the About screen. The
 * constructor casts the context, so it must be an ActivityAbout. run() stores the version on that
 * activity, then posts a Message to its handler: 20005 on success, 10000 when the reply is an
 * error or not JSON.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityAbout;
import com.elratia.android.taxi.passenger.entity.Version;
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
 * 获取最新版本异步任务
 * */
public class GetVersionNowTask implements Runnable, Constant {
	Context mContext;
	ActivityAbout activity;
	MyApp myApp;
	public GetVersionNowTask(Context context) {
		super();
		this.mContext = context;
		this.myApp = (MyApp) ((Activity) mContext).getApplication();
		activity = (ActivityAbout) context;
		Log.d("TAXI_PASSENGER", "Thread GetVersionNowTask started...");
	}
	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			// 获得从服务器更新的数据
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);
			url +="/taxi_passenger/newest_version_no.faces";
			System.out.println("url:"+url);
			Message msg = new Message();
			try {
				HttpGet request = new HttpGet(url);
				String responseData = httpclient.execute(request,
						new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + responseData);
				responseData = responseData.trim();
				// Set up front, so a JSON parse failure also reports 10000.
				msg.what = 10000;
				// Any body containing error anywhere counts as failure, not only a body equal to
				// it.
				if(responseData.indexOf("error")>-1) {
					msg.what = 10000;
				}else {
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(responseData);
						if (jsonObj != null) {
							Version newVersion = new Version(jsonObj);
							// The version is set before the message is posted, so the handler can
							// read it.
							activity.setVersion(newVersion);
							msg.what = 20005;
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
			// If the request itself fails, what is still the Message default of 0.
			activity.getHandler().sendMessage(msg);
		}
	}

}
