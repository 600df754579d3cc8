/*
 * Tells the server that the passenger has seen a reservation event, then asks
 * ActivityReservationDetail to refresh through its Handler. The page name and the reply message
 * code are fields, so subclasses reuse the same request. The public constructor fixes the cancel
 * notice with 9001, and the protected one lets a subclass choose both. A message is sent only when
 * the reply is not error or forbidden. On a network failure or a refusal the activity hears
 * nothing.
 */
package com.elratia.android.taxi.passenger.util;

import android.content.Context;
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
 * 告诉服务器：已知道对方取消了合乘请求。
 * reservation_request_cancel_has_known.faces?phone_num=&reservation_order_id=，password 在POST正文里
 * 回复不是 error/forbidden → 9001（刷新请求列表）
 */
public class TaskCancelHasKnown implements Runnable, Constant {

	private Context mContext;
	private ActivityReservationDetail activity;
	private MyApp myApp;
	private int reservationOrderId;
	private String page;
	private int what;

	public TaskCancelHasKnown(Context context, int reservationOrderId) {
		this(context, reservationOrderId, "reservation_request_cancel_has_known", 9001);
	}

	/** The same "seen it" notice for another page, answered with another message. */
	protected TaskCancelHasKnown(Context context, int reservationOrderId, String page, int what) {
		this.mContext = context;
		// The context must be an ActivityReservationDetail; subclasses inherit this rule.
		this.activity = (ActivityReservationDetail) context;
		this.myApp = (MyApp) activity.getApplication();
		this.reservationOrderId = reservationOrderId;
		this.page = page;
		this.what = what;
		// getSimpleName logs the name of the actual subclass that was constructed.
		Log.d("TAXI_PASSENGER", "Thread " + getClass().getSimpleName() + " started...");
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);
			// page becomes the path segment in front of ".faces".
			url += "/taxi_passenger/" + page + ".faces?phone_num=" + myApp.getAccount()[1];
			String password = MD5.makeMD5Str(myApp.getAccount()[2]); // 密码放在POST正文里，不进地址
			url += "&reservation_order_id=" + reservationOrderId;
			try {
				HttpPost request = new HttpPost(url);
				request.setEntity(StreamUtil.passwordForm(password));
				// A status of 300 or above makes BasicResponseHandler throw, which lands in the
				// catch, and no message is sent.
				String response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + response);
				response = response.trim();
				// The reply is not parsed; any other text, even an empty reply, counts as success.
				if (!response.equals("error") && !response.equals("forbidden")) {
					Message msg = new Message();
					msg.what = what;
					activity.getHandler().sendMessage(msg);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
