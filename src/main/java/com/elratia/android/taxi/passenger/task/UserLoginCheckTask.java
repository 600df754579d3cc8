/*
 * Runs one login request on a worker thread and reports the result to the login screen's Handler
 * as a single Message code. The constructors fix the page, the query and the three result codes.
 * run builds the address from the api_http_url resource and sends it, as a POST with the password
 * in the form body when postPassword is set, or as a GET otherwise. It maps the trimmed reply to a
 * code and, for a passenger reply, stores that passenger through MyApp.SetCurPassenger before the
 * message goes out. The Context passed in must be an ActivityLogin, because it is cast both to
 * Activity and to ActivityLogin.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityLogin;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.StreamUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号码 + 密码登录（密码为大写MD5）
 * 回复：乘客JSON（顶层或 {"passenger":{…}}）→ 20002；password_error/login_error → 706；
 * no_account → 707；forbidden/account_invalid → 709；其它（error、网络失败）→ 20001
 */
public class UserLoginCheckTask implements Runnable, Constant {
	Context mContext;
	MyApp myApp;
	ActivityLogin activity;
	private String page;
	private String query;
	private int failWhat;
	private int okWhat;
	private int wrongWhat;
	/**
	 * Trimmed replies that mean a wrong secret. They are matched exactly and checked before the
	 * fixed replies no_account, forbidden and account_invalid, so a subclass could take one of
	 * those over.
	 */
	private String[] wrongReplies;
	/** 放在POST正文里的密码，不进地址；null 时用 GET */
	private String postPassword;

	public UserLoginCheckTask(Context context, String phoneNum, String password) {
		this(context, "login.faces", "?phoneNum=" + encodeParam(phoneNum),
				20001, 20002, 706, "password_error", "login_error");
		// String.valueOf turns a null password into the text "null", so postPassword is never null
		// here and this constructor always leads to a POST.
		this.postPassword = String.valueOf(password);
	}

	/** A login with another secret: its page and query, the messages for failure, success and a wrong secret. */
	protected UserLoginCheckTask(Context context, String page, String query, int failWhat, int okWhat,
			int wrongWhat, String... wrongReplies) {
		this.mContext = context;
		// Needs an Activity whose Application is MyApp; any other Context type throws
		// ClassCastException while the task is being built, before any thread runs.
		this.myApp = (MyApp) ((Activity) mContext).getApplication();
		this.activity = (ActivityLogin) context;
		this.page = page;
		this.query = query;
		this.failWhat = failWhat;
		this.okWhat = okWhat;
		this.wrongWhat = wrongWhat;
		this.wrongReplies = wrongReplies;
		Log.d("TAXI_PASSENGER", "Thread " + getClass().getSimpleName() + " started...");
	}

	@Override
	public void run() {
		// An interrupted thread sends no message at all, so the screen hears nothing in that case.
		if (!Thread.currentThread().isInterrupted()) {
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);
			url += "/taxi_passenger/" + page;
			// 只打印不含密码的地址
			Log.d("TAXI_PASSENGER", "url:" + url);
			url += query;
			Message msg = new Message();
			// Starts as the failure code, so every exception path and every reply that matches
			// nothing below still ends as failWhat.
			msg.what = failWhat;
			try {
				HttpUriRequest request = new HttpGet(url);
				// Subclasses that leave postPassword null keep the GET, which carries their whole
				// query in the address.
				if (postPassword != null) {
					HttpPost post = new HttpPost(url);
					post.setEntity(StreamUtil.passwordForm(postPassword));
					request = post;
				}
				// BasicResponseHandler returns the body only for a 2xx status and otherwise throws
				// an HttpResponseException, which is an IOException, so a server error also ends
				// as failWhat.
				String responseData = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + responseData);
				responseData = responseData.trim();
				// The subclass's wrong-secret replies are tested first, e.g. code_error gives 710
				// for the code login and password_error gives 706 here.
				if (java.util.Arrays.asList(wrongReplies).contains(responseData)) {
					msg.what = wrongWhat;
				} else if (responseData.equals("no_account")) {
					msg.what = 707;
				} else if (responseData.equals("forbidden") || responseData.equals("account_invalid")) {
					msg.what = 709;
				} else if (!responseData.equals("error")) {
					// Everything except the plain reply error is taken as passenger JSON; error
					// itself keeps failWhat.
					try {
						JSONObject jsonObj = new JSONObject(responseData);
						// Accepts both a bare passenger object and one wrapped under the key
						// passenger.
						if (jsonObj.has("passenger")) {
							jsonObj = jsonObj.getJSONObject("passenger");
						}
						myApp.SetCurPassenger(new Passenger(jsonObj));
						msg.what = okWhat;
					} catch (JSONException e) {
						// Text that is not JSON keeps failWhat and leaves the stored passenger
						// unchanged.
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Sent on every path that reaches here, so each uninterrupted run delivers exactly one
			// message.
			activity.getHandler().sendMessage(msg);
		}
	}

	protected static String encodeParam(String value) {
		try {
			// A null value is encoded as the text null; Java guarantees UTF-8 support, so the
			// catch below is not expected to run.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
