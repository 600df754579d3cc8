/*
 * Background job that asks the server whether the passenger can still evaluate an order, and
 * reports the answer to the order screen that started it. run appends module, action, orderID and
 * driversID to the api_http_url resource string and GETs it. It reads the Result field from the
 * JSON reply and maps it to 40104 or 40102, leaving 202 otherwise. The message goes to
 * StatusFinishOrder or OrderDetailActivity depending on the activity's runtime type; other
 * activities get nothing.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.OrderDetailActivity;
import com.elratia.android.taxi.passenger.activity.StatusFinishOrder;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询订单能否评价：&module=Order&action=GetEvaluation&orderID=&driversID=
 * 回复 {"Result":"CP0004"} 尚未评价 → 40104（打开评价）；{"Result":"CP0002"} 已评价 → 40102；其它 → 202
 * 结果按调用界面的类型回给 StatusFinishOrder 或 OrderDetailActivity
 */
public class GetEvaluationTask implements Runnable, Constant {
	Context mContext;
	MyApp myApp;
	Activity activity;
	private String orderId;
	private String driversID;
	private String fromActivity;

	public GetEvaluationTask(Context context, String orderId, String driversID, String fromActivity) {
		this.mContext = context;
		this.myApp = (MyApp) ((Activity) mContext).getApplication();
		this.activity = (Activity) context;
		this.orderId = orderId;
		this.driversID = driversID;
		this.fromActivity = fromActivity;
		Log.d("TAXI_PASSENGER", "Thread GetEvaluationTask started...");
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);
			// The ids are concatenated as given: orderId "88" and driversID "5" append
			// &module=Order&action=GetEvaluation&orderID=88&driversID=5.
			url += "&module=Order&action=GetEvaluation&orderID=" + orderId + "&driversID=" + driversID;
			Log.d("TAXI_PASSENGER", "url:" + url + " from:" + fromActivity);
			Message msg = new Message();
			// 202 stays for every failure path: an IOException, a reply that is not a JSON object,
			// or any Result other than the two codes below.
			msg.what = 202;
			try {
				HttpGet request = new HttpGet(url);
				String response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + response);
				response = response.trim();
				try {
					JSONObject jsonObj = new JSONObject(response);
					// optString does not throw when Result is absent, so such a reply matches
					// neither code and keeps 202.
					String result = jsonObj.optString("Result");
					if (result.equals("CP0004")) {
						msg.what = 40104;
					} else if (result.equals("CP0002")) {
						msg.what = 40102;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (activity instanceof StatusFinishOrder) {
				((StatusFinishOrder) activity).getHandler().sendMessage(msg);
			} else if (activity instanceof OrderDetailActivity) {
				((OrderDetailActivity) activity).getHandler().sendMessage(msg);
			}
		}
	}
}
