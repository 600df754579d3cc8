/*
 * Posts a driver rating for an order as a UTF-8 form, with the passenger's stored phone number and
 * password, then reports one code to EvaluationAddActivity's handler. A non-200 status gives 202.
 * A body of "forbidden" or "error" gives 4003, "login_error" gives 20010 and "ok" gives 4001. Any
 * other body, or an IOException, keeps 703, and the finally block sends the message in every case
 * once the interrupt check passes.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.EvaluationAddActivity;
import com.elratia.android.taxi.passenger.entity.MaterialDetail;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 功能：评价司机。提交乘客电话/密码、订单号、等级、评论内容。
 * 
 */
public class EvaluationAddTask implements Runnable, Constant {
	/**
	 * 评论等级
	 */
	String level;
	/**
	 * 评论内容
	 */
	String content;

	private MaterialDetail materialDetail;
	Context mContext;
	MyApp myApp;
	Activity activity;

	private String orderId;

	public EvaluationAddTask(Context context, String level, String content, String orderId) {
		mContext = context;
		myApp = (MyApp) ((Activity) mContext).getApplication();
		activity = (Activity) context;
		this.level = level;
		this.orderId = orderId;
		this.content = content;
		Log.d("TAXI_PASSENGER", "Thread EvaluationAddTask started...");
	}

	public void run() {

		if (!Thread.currentThread().isInterrupted()) {

			HttpClient httpclient = new DefaultHttpClient();

			Passenger passenger = myApp.getCurPassenger();
			String url = mContext.getResources().getString(R.string.api_http_url);
			url += "/taxi_passenger/comment_driver.faces";
			Log.e("*/*/86","httpUrl=="+url);
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("orderId", orderId));
			// The rating level is sent under the name "comment", while the free text goes as
			// "content".
			params.add(new BasicNameValuePair("comment", level));
			params.add(new BasicNameValuePair("phoneNum", passenger.getPhoneNum()));
			params.add(new BasicNameValuePair("password", passenger.getPassword()));
			// The content field is left out entirely when it is null or empty.
			if (!TextUtils.isEmpty(content)) {
				params.add(new BasicNameValuePair("content", content));
			}

			HttpEntity httpentity;
			Message msg = new Message();
			msg.what = 703;
			try {
				
				// UnsupportedEncodingException is an IOException, so it is handled by the catch
				// below and keeps 703.
				httpentity = new UrlEncodedFormEntity(params, "utf-8");
				httpRequest.setEntity(httpentity);
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				// Only an exact 200 reads the body; for example, a 204 also yields 202.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// Decoded with the charset the response declares, or the library default when
					// none is given.
					String responseText = EntityUtils.toString(httpResponse.getEntity());
					Log.d("TAXI_PASSENGER", "response text:" + responseText);
					if (responseText != null) {
						responseText = responseText.trim();	
						// The matches are exact after trimming, so text such as "OK" leaves 703.
						if (responseText.equals("forbidden")) {
							msg.what = 4003;
						} else if (responseText.equals("login_error")) {
							msg.what = 20010;
						} else if (responseText.equals("error")) {
							msg.what = 4003;
						} else if (responseText.equals("ok")) { // 评价成功
							msg.what = 4001;
						}
					}
				} else {
					msg.what = 202;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				((EvaluationAddActivity) activity).getHandler().sendMessage(msg);
			}

		}
	}
}
