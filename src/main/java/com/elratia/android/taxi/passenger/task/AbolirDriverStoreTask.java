/*
 * Removes a driver from the current passenger's stored driver list on the server and reports the
 * outcome to whichever screen asked. The constructor casts the context to an Activity to reach
 * MyApp and to keep the screen. run is meant for a worker thread: it builds a GET URL from the
 * api_http_url resource, the passenger id and the driver id, then turns the reply into a Message
 * code. fromActivity holds the caller's class name and chooses which screen's handler receives the
 * message.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityCollectList;
import com.elratia.android.taxi.passenger.activity.ActivitycarDetails;
import com.elratia.android.taxi.passenger.activity.Activityqxorder;
import com.elratia.android.taxi.passenger.activity.MyOrderHistoryListActivity;
import com.elratia.android.taxi.passenger.activity.OrderDetailActivity;
import com.elratia.android.taxi.passenger.activity.StatusFinishOrder;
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

/**
 * 
 *移除收藏
 */
public class AbolirDriverStoreTask implements Runnable, Constant {
	Context mContext;
	MyApp myApp;
	Activity activity;
	private String driverId;
	/**
	 * Must equal one of the six class names tested at the end of run; with any other value no
	 * message is sent.
	 */
	private String fromActivity;
	
	public AbolirDriverStoreTask(Context context, String driverId, String fromActivity) {
		mContext = context;
		// The context must be an Activity whose application is MyApp, or this cast throws.
		myApp = (MyApp)((Activity)mContext).getApplication();
		activity = (Activity)context;
		this.driverId = driverId;
		this.fromActivity = fromActivity;
		Log.d("TAXI_PASSENGER", "Thread AbolirDriverStoreTask started...");
	   }

	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			// getCurPassenger must return a passenger here, since its id is read below.
			Passenger curPassenger = myApp.getCurPassenger();
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);
			url+="&module=User&action=AbolirDriverStore";
			url+="&userID="+curPassenger.getId()+"&driversID="+driverId;
			System.out.println("url:"+url);
			Message msg = new Message();//先创建一个消息实例，方便向线程类发送消息。
			try {
				HttpGet request = new HttpGet(url);
				String response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + response);
				response = response.trim();
				// 10000 is the default result. It stays when the reply contains "error", is not
				// JSON, lacks Result or carries another code, and also when the request fails.
				msg.what = 10000;
				if (response.indexOf("error")>-1) {
					msg.what = 10000;
				} else {
					try {
						JSONObject jsonObj = new JSONObject(response);
						if(jsonObj.has("Result")){
							String result = jsonObj.getString("Result");
                            if(result.equals("US0015")){//为收藏
    							msg.what = 41103;
    						}else if(result.equals("US0016")){//已删除
    							msg.what = 41104;
    						}
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Dispatch goes by the string that was passed in, not by the activity's type, so the
			// name and the real activity must match or the cast throws ClassCastException.
			if(fromActivity.equals("MyOrderHistoryListActivity")){
				((MyOrderHistoryListActivity) activity).getHandler().sendMessage(msg);
			}else if(fromActivity.equals("ActivityCollectList")){
				((ActivityCollectList) activity).getHandler().sendMessage(msg);
			}else if(fromActivity.equals("ActivitycarDetails")){
				((ActivitycarDetails) activity).getHandler().sendMessage(msg);
			}else if(fromActivity.equals("Activityqxorder")){
				((Activityqxorder) activity).getHandler().sendMessage(msg);
			}else if(fromActivity.equals("StatusFinishOrder")){
				((StatusFinishOrder) activity).getHandler().sendMessage(msg);
			}else if(fromActivity.equals("OrderDetailActivity")){
				((OrderDetailActivity) activity).getHandler().sendMessage(msg);
			}
		}
	}
}
