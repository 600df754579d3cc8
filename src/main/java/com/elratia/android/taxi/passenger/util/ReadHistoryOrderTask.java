/*
 * Loads the passenger's order history from the server and reports the outcome to
 * ActivityHistoryOrders through its Handler. Index 1 of the MyApp account array is the phone
 * number. Index 2 is hashed with MD5 and travels in the POST form body. A non-empty JSON array is
 * stored in MyApp before message 9 is sent, so the handler can read the orders from MyApp as soon
 * as it receives 9. Every other outcome sends 10.
 */
package com.elratia.android.taxi.passenger.util;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityHistoryOrders;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 读取历史订单：history_order.faces?phone_num=&passenger_id=，password 在POST正文里
 * 回复订单JSON数组 → myApp.setHistoryOrders → 9；空数组、error、forbidden 或失败 → 10
 */
public class ReadHistoryOrderTask implements Runnable, Constant {

	private Context mContext;
	private ActivityHistoryOrders activity;
	private MyApp myApp;

	public ReadHistoryOrderTask(Context context) {
		this.mContext = context;
		// The context must be an ActivityHistoryOrders, because run later calls its getHandler.
		this.activity = (ActivityHistoryOrders) context;
		this.myApp = (MyApp) activity.getApplication();
		Log.d("TAXI_PASSENGER", "Thread ReadHistoryOrderTask started...");
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);
			url += "/taxi_passenger/history_order.faces?phone_num=" + myApp.getAccount()[1];
			String password = MD5.makeMD5Str(myApp.getAccount()[2]); // 密码放在POST正文里，不进地址
			url += "&passenger_id=" + myApp.getPassengerId();
			// The message starts as 10 so that every failure path, caught exceptions included,
			// reports failure; only the branch with a non-empty array changes it to 9.
			Message msg = new Message();
			msg.what = 10;
			try {
				HttpPost request = new HttpPost(url);
				request.setEntity(StreamUtil.passwordForm(password));
				String response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + response);
				response = response.trim();
				if (!response.equals("error") && !response.equals("forbidden")) {
					JSONArray array = new JSONArray(response);
					// An empty array counts as failure, and the orders already stored in MyApp are
					// kept.
					if (array.length() > 0) {
						myApp.setHistoryOrders(array);
						msg.what = 9;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The message is sent after the try block, so the handler gets exactly one message for
			// each run that passed the interrupt check.
			activity.getHandler().sendMessage(msg);
		}
	}
}
