/*
 * Registers the locally stored account on the server in the background and reports the outcome to
 * ActivityRegistering's handler as a single Message code. The phone number and URL-encoded name go
 * in the query string and the MD5 of the password in the POST body. The reply text, after
 * trimming, selects the code.
 */
package com.elratia.android.taxi.passenger.util;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityRegistering;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 旧版注册（本机账户资料：姓名、手机号、密码）：
 * register_passenger.faces?phone_num=&real_name=，password 在POST正文里
 * 回复 ok → 701；phone_num_exists → 705；其它 → 703；网络失败 → 702
 */
public class TaskRegister implements Runnable, Constant {

	private Context mContext;
	private ActivityRegistering activity;
	private MyApp myApp;

	public TaskRegister(Context context) {
		this.mContext = context;
		// The Context must be an ActivityRegistering, whose handler receives the result.
		this.activity = (ActivityRegistering) context;
		this.myApp = (MyApp) activity.getApplication();
		Log.d("TAXI_PASSENGER", "Thread TaskRegister started...");
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			String[] account = myApp.getAccount();
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);
			url += "/taxi_passenger/register_passenger.faces?phone_num=" + account[1];
			String password = MD5.makeMD5Str(account[2]); // 密码放在POST正文里，不进地址
			Message msg = new Message();
			// 703 is the fallback: any reply other than "ok" or "phone_num_exists", and a failed
			// name encoding, are both reported as 703.
			msg.what = 703;
			try {
				// Only the name is encoded, because it may hold non-ASCII text; the phone number
				// is appended as it is.
				url += "&real_name=" + URLEncoder.encode(account[0], "utf-8");
				HttpPost request = new HttpPost(url);
				request.setEntity(StreamUtil.passwordForm(password));
				String response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + response);
				response = response.trim();
				if (response.equals("ok")) {
					msg.what = 701;
				} else if (response.equals("phone_num_exists")) {
					msg.what = 705;
				}
			} catch (UnsupportedEncodingException e) {
				// UnsupportedEncodingException is a subclass of IOException and is caught first,
				// so an encoding failure keeps 703 instead of the network code 702.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				msg.what = 702;
			}
			// Exactly one message is sent per run unless the thread was already interrupted.
			activity.getHandler().sendMessage(msg);
		}
	}
}
