/*
 * Posts a passenger's reply to an existing complaint and reports the outcome to ComplaintActivity.
 * run sends module Complaint, action ComplaintionReply, the complaint id and the reply text from
 * ComplaintEntibity.getPassenger as a UTF-8 form to the api_http_url address. It then reads the
 * JSON Result of a 200 reply to choose the Message code.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ComplaintActivity;
import com.elratia.android.taxi.passenger.entity.ComplaintEntibity;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike Complaint, this task sends no passenger credentials; the form carries a module and action
 * instead of the request going to a page path.
 */
public class ComplaintReply  implements Runnable, Constant {
	Context mContext;
	MyApp myApp;
	Activity activity;
	ComplaintEntibity complaintEntibity;
	String complaintID;

	public ComplaintReply(Context context, ComplaintEntibity complaintEntibity,
			String complaintID) {
		mContext = context;
		myApp = (MyApp) ((Activity) mContext).getApplication();
		activity = (Activity) context;
		this.complaintEntibity = complaintEntibity;
		this.complaintID = complaintID;
		Log.d("TAXI_PASSENGER", "Thread ComplaintReply started...");
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {

			HttpClient httpclient = new DefaultHttpClient();
			// The base URL is used as it is, because the module and action travel in the form body
			// rather than in the query string.
			String httpUrl = mContext.getResources().getString(R.string.api_http_url);

			// 生成HttpPost对象
			HttpPost httpRequest = new HttpPost(httpUrl);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("module", "Complaint"));
			params.add(new BasicNameValuePair("action", "ComplaintionReply"));
			params.add(new BasicNameValuePair("complaintID", complaintID));
			params.add(new BasicNameValuePair("contentOfReply", complaintEntibity.getPassenger())); 
			

			// 创建一个消息实例，方便向主Activity里发送消息。
			Message msg = new Message();
			// 703 remains when an IOException or JSONException interrupts the steps below.
			msg.what = 703;
			// The finally block below sends msg on every path, so the context must be a
			// ComplaintActivity.
			try {
				HttpEntity httpentity = new UrlEncodedFormEntity(params,
						"utf-8");
				System.out.println("\ufffd\ufffd\ufffd\ufffd" + httpRequest);
				httpRequest.setEntity(httpentity);
				System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd" + httpRequest);
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				System.out.println("\ufffd\ufffd\ufffd\ufffd" + httpRequest);
				// 判断是否请求成功
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// 获取返回的数据
					String response = EntityUtils.toString(httpResponse.getEntity());
					Log.i("response", response);
					if (response != null) {
						response = response.trim();
						JSONObject jsonObj = new JSONObject(response);
						// Only Result CP0005 gives 40105 and any other code gives 40101; a missing
						// Result key throws JSONException, so 703 stays.
						if (jsonObj.getString("Result").equals("CP0005")){
							msg.what = 40105;
						} else {
							msg.what = 40101;
						}
						
					}

				} else {// 请求未成功
					// A non-200 status gives 202, and the body is not parsed.
					msg.what = 202;
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			finally {
				((ComplaintActivity) activity).getHandler().sendMessage(msg);
			}
		}
	}
}
