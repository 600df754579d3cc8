/*
 * Removes a car from the passenger's saved list by sending a GET with the passenger id and the
 * car's driversID, then sends one result code to ActivityCollectList's handler. The JSON "Result"
 * field picks the code: US0015 gives 201, US0016 gives 203, and any other value gives 202. The
 * finally block makes sure the handler gets a message whenever run passes the interrupt check.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityCollectList;
import com.elratia.android.taxi.passenger.entity.Car;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * 删除常用车
 * 
 */
public class DeleteCollectTask implements Runnable, Constant {

	Context mContext;
	MyApp myApp;
	Activity activity;
	private Car car;

	public DeleteCollectTask(Context context, Car car) {
		mContext = context;
		myApp = (MyApp) ((Activity) mContext).getApplication();
		activity = (Activity) context;
		this.car = car;
		Log.d("TAXI_PASSENGER", "Thread DeleteCollectTask started...");
	}

	public void run() {

		if (!Thread.currentThread().isInterrupted()) {

			HttpClient httpclient = new DefaultHttpClient();

			Passenger passenger = myApp.getCurPassenger();
			String url = mContext.getResources().getString(R.string.api_http_url);
			// The parameters are concatenated onto the base URL string exactly as given.
			url += "__from=android&module=User&action=AbolirDriverStore&userID=" + passenger.getId() + "&driversID=" + car.getDriversID();
			Log.d("TAXI_PASSENGER", "url:" + url);

			HttpGet request = new HttpGet(url);
			String responseText;
			Message msg = new Message();
			// Fallback code, kept when execute or JSON parsing throws or the body is null.
			msg.what = 703;						
			try {
				// BasicResponseHandler throws for a status of 300 or above, which lands in the
				// catch and keeps 703.
				responseText = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + responseText);
				if(responseText != null){
					responseText = responseText.trim();
					JSONObject json = new JSONObject(responseText);
					// getString throws when "Result" is absent, which also leaves 703.
					String result = json.getString("Result");
					if (result.equals("US0015")) {
						msg.what = 201;
					} else if (result.equals("US0016")) {
						msg.what = 203;
					} else {
						msg.what = 202;
					}					
				}
								
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				((ActivityCollectList) activity).getHandler().sendMessage(msg);
			}
		}
	}
}
