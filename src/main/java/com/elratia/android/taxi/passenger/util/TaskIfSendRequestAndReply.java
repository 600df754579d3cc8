/*
 * Asks the server whether the passenger has already sent a share request for a reservation and
 * whether it was answered, and always answers ActivityReservationDetail with message 1101. The
 * defaults "none" and 0 remain whenever the request fails, the server refuses, or the id is not a
 * number. The handler therefore receives exactly one message for each run that passed the
 * interrupt check.
 */
package com.elratia.android.taxi.passenger.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityReservationDetail;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 查询我是否已向这个预约发过合乘请求、对方是否已回复：
 * query_if_sent_request_and_reply.faces?phone_num=&passenger_id=&reservation_order_id=，password 在POST正文里
 * 回复 "none" 或 "状态,request_p2p_id" → 1101，Bundle 带 query_if_sent_request_and_reply_result（状态）
 * 和 request_p2p_id；出错时状态为 "none"（等待框照样关闭）
 */
public class TaskIfSendRequestAndReply implements Runnable, Constant {

	private Context mContext;
	private ActivityReservationDetail activity;
	private MyApp myApp;
	private int reservationOrderId;

	public TaskIfSendRequestAndReply(Context context, int reservationOrderId) {
		this.mContext = context;
		this.activity = (ActivityReservationDetail) context;
		this.myApp = (MyApp) activity.getApplication();
		this.reservationOrderId = reservationOrderId;
		Log.d("TAXI_PASSENGER", "Thread TaskIfSendRequestAndReply started...");
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);
			url += "/taxi_passenger/query_if_sent_request_and_reply.faces?phone_num=" + myApp.getAccount()[1];
			String password = MD5.makeMD5Str(myApp.getAccount()[2]); // 密码放在POST正文里，不进地址
			url += "&passenger_id=" + myApp.getPassengerId();
			url += "&reservation_order_id=" + reservationOrderId;
			String result = "none";
			int requestP2pId = 0;
			try {
				HttpPost request = new HttpPost(url);
				request.setEntity(StreamUtil.passwordForm(password));
				String response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + response);
				response = response.trim();
				if (!response.equals("error") && !response.equals("forbidden")) {
					// Example: "none,17" splits into the state "none" and the id 17. Because the
					// id is trimmed, "none, 17" gives the same result. A reply with no comma
					// leaves the id at 0.
					String[] parts = response.split(",");
					result = parts[0];
					if (parts.length > 1) {
						// A non-numeric id throws NumberFormatException, which is caught below.
						// result has already been set from parts[0], so the state is kept while
						// the id stays 0.
						requestP2pId = Integer.parseInt(parts[1].trim());
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			Bundle bundle = new Bundle();
			bundle.putString("query_if_sent_request_and_reply_result", result);
			bundle.putInt("request_p2p_id", requestP2pId);
			Message msg = new Message();
			msg.what = 1101;
			msg.setData(bundle);
			activity.getHandler().sendMessage(msg);
		}
	}
}
