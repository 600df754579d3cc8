/*
 * Records a payment on the server with one GET request and reports the server's result code to
 * whichever payment screen started it. The order id, status, mode and wallet travel as URL-encoded
 * query pairs. The JSON reply's Result field is mapped to a numeric what value, and fromActivity
 * names the activity whose handler receives it. The context passed in must be that same activity.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.PayResultActivity;
import com.elratia.android.taxi.passenger.activity.WallectPayWayActivity;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付记录异步任务
 * */
public class PayRecordTask implements Runnable, Constant {
	Context mContext;
	Activity activity;
	MyApp myApp;
	private String wallet;
	private String payStatus;
	private String payModel;
	private String fromActivity;
	private String orderId;
	public PayRecordTask(Context context,String wallet,String payStatus,String payModel
			,String fromActivity,String orderId) {
		super();
		this.mContext = context;
		this.myApp = (MyApp) ((Activity) mContext).getApplication();
		activity = (Activity) context;
		this.wallet = wallet;
		this.payStatus = payStatus;
		this.payModel = payModel;
		this.fromActivity = fromActivity;
		this.orderId = orderId;
		Log.d("TAXI_PASSENGER", "Thread PayRecordTask started...");
	}
	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			// 获得从服务器更新的数据
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);
			// Every value goes through encodeParam, so spaces or ampersands cannot split the
			// query. payModel is sent under the name payMode, and the order id under orderID.
			url +="&module=Pocket&action=PayRecord&orderID="
					+encodeParam(this.orderId)+"&payStatus="+encodeParam(this.payStatus)
					+"&payMode="+encodeParam(this.payModel)+"&wallet="+encodeParam(this.wallet);
			System.out.println("url:"+url);
			Message msg = new Message();
			try {
				HttpGet request = new HttpGet(url);
				String responseData = httpclient.execute(request,
						new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + responseData);
				responseData = responseData.trim();
				// Starts as 10000. A reply containing error, or a Result code not listed below,
				// keeps it.
				msg.what = 10000;
				if(responseData.indexOf("error")>-1) {
					msg.what = 10000;
				}else {
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(responseData);
						// A reply without a Result key throws JSONException, which leaves 10000.
						String result = jsonObj.getString("Result");
						// Each listed code maps to a what value that shares its digits; for
						// example, PK0006 becomes 40006.
						if (result.equals("PK0001")){

							msg.what = 40001;
						}else if (result.equals("PK0002")){

							msg.what = 40002;
						}else if (result.equals("PK0006")){

							msg.what = 40006;
						}else if (result.equals("PK0007")){

							msg.what = 40007;
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			} catch (ClientProtocolException e) {
				// A network failure leaves what at the Message default of 0.
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
			// For any other fromActivity value no message is sent at all, and a null value throws
			// NullPointerException.
			if(fromActivity.equals("PayResultActivity")){
				((PayResultActivity)activity).getHandler().sendMessage(msg);
			}else if(fromActivity.equals("WallectPayWayActivity")){
				((WallectPayWayActivity)activity).getHandler().sendMessage(msg);
			}
		}
	}

	/**
	 * String.valueOf turns a null argument into the text null before encoding. Java guarantees
	 * UTF-8 support, so the IllegalStateException path is not reached in practice.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

}
