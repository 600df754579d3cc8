/*
 * Background job that reloads the logged-in passenger's profile from the server and replaces the
 * copy held in MyApp. run returns silently when no passenger is set. Otherwise it POSTs with the
 * phone number in the query and the password in a form body. When the reply contains a passenger
 * object, it builds a new Passenger and stores it through SetCurPassenger. The resulting code is
 * posted only when the caller is an ExchangeCreditActivity; other callers get the refresh without
 * a message.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ExchangeCreditActivity;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.StreamUtil;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步当前乘客资料（余额、积分等）：getPassengerInfo.faces（password 在POST正文里），回复 {"passenger":{…}}
 * 结果只回给积分兑换界面（ExchangeCreditActivity）：20006 刷新成功，4003 服务器拒绝，202 网络失败
 */
public class GetClientDetailTask implements Runnable, Constant {
	Context mContext;
	MyApp myApp;
	Activity activity;

	public GetClientDetailTask(Context context) {
		this.mContext = context;
		this.myApp = (MyApp) ((Activity) mContext).getApplication();
		this.activity = (Activity) context;
		Log.d("TAXI_PASSENGER", "Thread GetClientDetailTask started...");
	}

	public GetClientDetailTask(Context context, String fromActivity) {
		this(context);
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			Passenger passenger = myApp.getCurPassenger();
			// With no current passenger, no request is sent and no message is posted, so a caller
			// waiting on its handler hears nothing.
			if (passenger == null) {
				return;
			}
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);
			url += "/taxi_passenger/getPassengerInfo.faces?phoneNum=" + passenger.getPhoneNum();
			Log.d("TAXI_PASSENGER", "url:" + url);
			String password = passenger.getPassword(); // 密码放在POST正文里，不进地址
			Message msg = new Message();
			// 202 covers an IOException before any body is read; once a reply arrives the code
			// drops to 4003 and rises to 20006 only if a passenger object parses.
			msg.what = 202;
			try {
				HttpPost request = new HttpPost(url);
				request.setEntity(StreamUtil.passwordForm(password));
				String response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + response);
				response = response.trim();
				msg.what = 4003;
				// The three refusal words skip parsing and leave 4003; any other text is tried as
				// a JSON object.
				if (!response.equals("forbidden") && !response.equals("login_error") && !response.equals("error")) {
					try {
						JSONObject obj = new JSONObject(response);
						if (obj.has("passenger")) {
							myApp.SetCurPassenger(new Passenger(obj.getJSONObject("passenger")));
							msg.what = 20006;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (activity instanceof ExchangeCreditActivity) {
				((ExchangeCreditActivity) activity).getHandler().sendMessage(msg);
			}
		}
	}
}
