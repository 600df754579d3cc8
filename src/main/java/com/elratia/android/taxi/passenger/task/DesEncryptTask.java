/*
 * Sends a password to the server's encrypt action as a form field, URL-encodes the returned result
 * and hands it to the calling activity chosen by model, then posts a status code to that
 * activity's handler. The model values "regist", "login" and "forgetPasswordNext" each get a
 * setter call and a message. "updateWallect" gets only the message, and any other model gets
 * neither. A reply of "error" gives 10000, a non-empty Result 20000 and an empty one 20001; other
 * failures leave what at 0.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityLogin;
import com.elratia.android.taxi.passenger.activity.ActivityRegister;
import com.elratia.android.taxi.passenger.activity.ForgetPasswordNextActivity;
import com.elratia.android.taxi.passenger.activity.WallectPayWayActivity;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：加密请求，异步方式
 * 
 */
public class DesEncryptTask implements Runnable, Constant {

	Context mContext;
	MyApp myApp;
	Activity activity;

	private String password;
	private String model;

	public DesEncryptTask(Context context, String password, String model) {
		mContext = context;
		myApp = (MyApp) ((Activity) mContext).getApplication();
		activity = (Activity) context;
		this.password = password;
		this.model = model;

		Log.d("TAXI_PASSENGER", "Thread SendAuthCodeTask started...");
	}

	public void run() {

		if (!Thread.currentThread().isInterrupted()) {

			HttpClient httpclient = new DefaultHttpClient();

			String url = mContext.getResources().getString(R.string.api_http_url);
			url += "&module=Public&action=DesEncrypt";

			Message msg = new Message();

			try {
				// 明文密码放在POST正文里（已编码），不进地址
				HttpPost request = new HttpPost(url);
				// The body holds a single form field named "text", encoded as UTF-8.
				request.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("text", password)), "UTF-8"));
				String responseText = httpclient.execute(request, new BasicResponseHandler());
				// BasicResponseHandler throws for a status of 300 or above, so trimming is reached
				// only on success.
				responseText = responseText.trim();
				if (responseText.equals("error")) {
					msg.what = 10000;
				} else {
					try {
						JSONObject jsonObj = new JSONObject(responseText);
						if (jsonObj.has("Result")) {
							String result = jsonObj.getString("Result");
							if (!CommMethod.isEmpty(result)) {
								/**
								 * 对结果进行URL编码
								 */
								result = URLEncoder.encode(result, "UTF-8");

								// The setter runs before the message is sent, so the 20000 handler
								// can read the stored value.
								if (model.equals("regist")) {
									((ActivityRegister) activity).setPasswordDesEncrypt(result);
								} else if (model.equals("login")) {
									((ActivityLogin) activity).setPasswordDesEncrypt(result);
								} else if (model.equals("forgetPasswordNext")) {
									((ForgetPasswordNextActivity) activity).setPasswordDesEncrypt(result);
								} else if (model.equals("updateWallect")) {
									
								}
								// Set for every model, including "updateWallect" and unknown
								// values, which get no setter call.
								msg.what = 20000;
							} else {
								msg.what = 20001;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// The same model string picks the receiver, so the context must be the matching
			// activity class or the cast throws.
			if (model.equals("regist")) {
				((ActivityRegister) activity).getHandler().sendMessage(msg);
			} else if (model.equals("login")) {
				((ActivityLogin) activity).getHandler().sendMessage(msg);
			}else if(model.equals("forgetPasswordNext")){
				((ForgetPasswordNextActivity)activity).getHandler().sendMessage(msg);
			}else if (model.equals("updateWallect")) {
				((WallectPayWayActivity) activity).getHandler().sendMessage(msg);
			}
		}
	}
}
