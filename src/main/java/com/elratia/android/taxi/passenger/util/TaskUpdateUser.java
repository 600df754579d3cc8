/*
 * Sends the locally stored account's name, phone, sex and age to the server in the background,
 * with the password in the POST body. The reply is only logged and nothing is reported back. The
 * password is the MD5 of the stored account password, or the signed-in passenger's stored password
 * when the account password is empty.
 */
package com.elratia.android.taxi.passenger.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 旧版账户资料（姓名、手机号、性别、年龄）同步到服务器：
 * update_passenger.faces?passenger_id=&phone_num=&real_name=&sex=&age=，password 在POST正文里
 * 账户页随即关闭，不回消息
 */
public class TaskUpdateUser implements Runnable, Constant {

	private Context mContext;
	private MyApp myApp;

	public TaskUpdateUser(Context context) {
		this.mContext = context;
		// Any Activity works here, because only its Application, cast to MyApp, is used.
		this.myApp = (MyApp) ((Activity) context).getApplication();
		Log.d("TAXI_PASSENGER", "Thread TaskUpdateUser started...");
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			String[] account = myApp.getAccount();
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);
			// The passenger id comes from MyApp, not from the account array.
			url += "/taxi_passenger/update_passenger.faces?passenger_id=" + myApp.getPassengerId();
			url += "&phone_num=" + account[1];
			// this app keeps no account password of its own: the signed-in passenger's (already MD5) stands in
			String password = (account[2].length() == 0 && myApp.isLogin() ? myApp.getCurPassenger().getPassword()
					: MD5.makeMD5Str(account[2]));
			try {
				url += "&real_name=" + URLEncoder.encode(account[0], "utf-8");
				// Account indexes 7 and 8 are sent as sex and age; they must not be null, because
				// URLEncoder.encode needs a value.
				url += "&sex=" + URLEncoder.encode(account[7], "utf-8");
				url += "&age=" + URLEncoder.encode(account[8], "utf-8");
				HttpPost request = new HttpPost(url);
				request.setEntity(StreamUtil.passwordForm(password));
				// The reply is logged and otherwise ignored, and failures are only printed, so
				// callers cannot tell whether the update took effect.
				String response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + response);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
