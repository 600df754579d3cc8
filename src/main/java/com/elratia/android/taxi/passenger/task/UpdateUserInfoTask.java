/*
 * Background job that changes one passenger attribute on the server, selected by the numeric type,
 * and reports the outcome to ForgetPasswordNextActivity. run resolves the phone number and posts
 * phoneNum, type and value through StreamUtil, with no password field. It maps a trimmed "ok" to
 * 30006 and "login_error" to 20010, and keeps 10000 for anything else, including a null response.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ForgetPasswordNextActivity;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.StreamUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改乘客资料：POST update_passenger_info.faces（phoneNum、type、value）
 * type 2 = 新密码（大写MD5）。手机号取自找回密码页收到的 Intent（与该页读取时同一个键），
 * 没有时取当前乘客的手机号。回复 ok → 30006；login_error → 20010；其它 → 10000
 */
public class UpdateUserInfoTask implements Runnable, Constant {
	Context mContext;
	MyApp myApp;
	Activity activity;
	private String value;
	private int type;

	public UpdateUserInfoTask(Context context, String value, int type) {
		this.mContext = context;
		this.myApp = (MyApp) ((Activity) mContext).getApplication();
		this.activity = (Activity) context;
		this.value = value;
		this.type = type;
		Log.d("TAXI_PASSENGER", "Thread UpdateUserInfoTask started...");
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			// ForgetPasswordNextActivity reads the phone number with this same key
			String phoneNum = activity.getIntent().getStringExtra("phoneNum");
			// The Intent extra takes precedence; the current passenger's number is read only when
			// the extra is absent and isLogin reports a session, so getCurPassenger is never
			// called with no one logged in.
			if (phoneNum == null && myApp.isLogin()) {
				phoneNum = myApp.getCurPassenger().getPhoneNum();
			}
			String url = mContext.getResources().getString(R.string.api_http_url) + "/taxi_passenger/update_passenger_info.faces";
			Message msg = new Message();
			msg.what = 10000;
			Map<String, String> params = new HashMap<String, String>();
			params.put("phoneNum", phoneNum);
			// type is sent as its decimal string, so 2 becomes "2".
			params.put("type", type + "");
			params.put("value", value);
			Log.d("TAXI_PASSENGER", "url:" + url);
			String response = StreamUtil.sendHttpClientPOSTRequestString4ReturnId(url, params, "utf-8");
			Log.d("TAXI_PASSENGER", "response text:" + response);
			if (response != null) {
				response = response.trim();
				if (response.equals("ok")) {
					msg.what = 30006;
				} else if (response.equals("login_error")) {
					msg.what = 20010;
				}
			}
			// Only ForgetPasswordNextActivity receives the result; when started from another
			// activity, the update is still sent but no handler is told.
			if (activity instanceof ForgetPasswordNextActivity) {
				((ForgetPasswordNextActivity) activity).getHandler().sendMessage(msg);
			}
		}
	}
}
