/*
 * Asks the server to decrypt a text, turns the returned digits into a price with one decimal
 * place, stores it on the current taxi order, and reports to HomeActivity or StatusNoFinishOrder
 * depending on fromActivity. A reply of "error" gives 10000, a non-empty Result gives 20007 and an
 * empty one gives 20008. A missing Result key, bad JSON or a network failure leave what at its
 * Message default of 0.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.HomeActivity;
import com.elratia.android.taxi.passenger.activity.StatusNoFinishOrder;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：解密请求，异步方式
 * 
 */
public class DesDecryptTask implements Runnable, Constant {

	Context mContext;
	MyApp myApp;
	Activity activity;

	private String text;
	private String fromActivity;

	public DesDecryptTask(Context context, String text, String fromActivity) {
		mContext = context;
		myApp = (MyApp) ((Activity) mContext).getApplication();
		activity = (Activity) context;
		this.text = text;
		this.fromActivity = fromActivity;

		Log.d("TAXI_PASSENGER", "Thread DesDecryptTask started...");
	}

	public void run() {

		if (!Thread.currentThread().isInterrupted()) {

			HttpClient httpclient = new DefaultHttpClient();

			String url = mContext.getResources().getString(R.string.api_http_url);
			// The text is appended to the query unchanged.
			url += "&module=Public&action=DesDecrypt&text=" + text;
			System.out.println("url:" + url);

			Message msg = new Message();

			try { 
				HttpGet request = new HttpGet(url);
				// BasicResponseHandler throws a ClientProtocolException subtype for a status of
				// 300 or above, and the first catch below handles it.
				String responseText = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + responseText);
				responseText = responseText.trim();
				if (responseText.equals("error")) {
					msg.what = 10000;
				} else {
					System.out.println("response:" + responseText);
					try {
						JSONObject jsonObj = new JSONObject(responseText);
						if (jsonObj.has("Result")) {
							String result = jsonObj.getString("Result");
							if (!CommMethod.isEmpty(result)) {
								/**
								 * 对结果进行URL编码
								 */
								result = URLEncoder.encode(result, "UTF-8");
								System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd" + result);

								TaxiOrder curTaxiOrder = myApp.getCurTaxiOrder();								
								try {
									// 在最后一位数字前插入小数点
									result=result.substring(0, result.length()-1)+"."+result.substring(result.length()-1, result.length());
									System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\u0421\ufffd\ufffd\ufffd\ufffd"+ result);
									// If parsing fails, the order keeps its previous price, yet
									// 20007 is still sent.
									curTaxiOrder.setPrice(Double.parseDouble(result));
								} catch (NumberFormatException e) {
									System.out.println("\ufffd\ufffd\ufffd\u073d\ufffd\ufffd\u05eadouble\ufffd\ufffd\ufffd?"+result);
								}
								
								msg.what = 20007;
							} else {
								msg.what = 20008;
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
			// Only these two names route the message; any other value sends nothing.
			if (fromActivity.equals("HomeActivity")) {
				((HomeActivity) activity).getHandler().sendMessage(msg);

			} else if (fromActivity.equals("StatusNoFinishOrder")) {
				((StatusNoFinishOrder) activity).getHandler().sendMessage(msg);
			}
		}
	}
}
