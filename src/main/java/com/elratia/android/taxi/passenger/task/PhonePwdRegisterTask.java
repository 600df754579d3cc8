/*
 * Registers a new passenger from a phone number, password and verification code, then makes the
 * returned account the current passenger. The phone number and code go in the query string, and
 * the password goes in the body built by StreamUtil.passwordForm. A JSON reply is parsed into a
 * Passenger and stored on MyApp, and only then is 20002 posted to the ActivityRegister handler.
 * Every other outcome posts 10000.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityRegister;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.StreamUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号码密码注册异步任务
 * */
public class PhonePwdRegisterTask implements Runnable, Constant {
	Context mContext;
	ActivityRegister activity;
	MyApp myApp;
	private String pwd;
	private String verificationCode;
	private String phoneNum;
	
	public PhonePwdRegisterTask(Context context, String phoneNum, String pwd, String verificationCode) {
		super();
		this.mContext = context;
		this.myApp = (MyApp) ((Activity) mContext).getApplication();
		// The cast requires the context to be an ActivityRegister.
		activity = (ActivityRegister) context;
		this.phoneNum = phoneNum;
		this.pwd = pwd;
		this.verificationCode = verificationCode;
		Log.d("TAXI_PASSENGER", "Thread PhonePwdRegisterTask started...");
	}
	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			// 获得从服务器更新的数据
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);
			url += "/taxi_passenger/registe_android.faces";
			// 只打印不含密码的地址
			System.out.println("url:"+url);
			url += "?phone_num="+encodeParam(this.phoneNum)
					+"&verificationCode="+encodeParam(this.verificationCode);
			Message msg = new Message();
			msg.what = 10000;
			try {
				// 密码放在POST正文里，不进地址
				HttpPost request = new HttpPost(url);
				request.setEntity(StreamUtil.passwordForm(String.valueOf(this.pwd)));
				String responseData = httpclient.execute(request,
						new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + responseData);
				// Only an exact error body counts as a failure. Any other text must parse as JSON,
				// or the code stays 10000.
				responseData = responseData.trim();
				if(responseData.equals("error")) {
					msg.what = 10000;
				}else {
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(responseData);
						Passenger curPassenger = new Passenger(jsonObj);
						// The passenger is set before the message is posted, so the handler can
						// read it.
						myApp.SetCurPassenger(curPassenger);
						
						msg.what = 20002;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
			// Posted on every path, including network failures, where the 10000 set at the start
			// remains.
			activity.getHandler().sendMessage(msg);
		}
	}

	/**
	 * A null value is encoded as the text null. UTF-8 is always available in Java, so the
	 * exception branch does not occur in practice.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

}
