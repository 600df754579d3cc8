/*
 * Submits a passenger complaint about an order to complaint.faces and reports the result to the
 * PassengerComplaint screen. Both constructors fill the same fields. One takes the complaint text
 * from a ComplaintEntibity and the id from an Order, with an empty reason; the other takes the
 * order id, complaint text and cancel reason directly. run posts these, together with the current
 * passenger's phone number and password, as a UTF-8 form and maps the reply to a Message code.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.PassengerComplaint;
import com.elratia.android.taxi.passenger.entity.ComplaintEntibity;
import com.elratia.android.taxi.passenger.entity.Order;
import com.elratia.android.taxi.passenger.entity.Passenger;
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

/**
 * 投诉信息的添加
 */
public class Complaint implements Runnable, Constant {

	Order order ;
	Context mContext;
	MyApp myApp;
	Activity activity;
	ComplaintEntibity complaintEntibity;
	String orderId;
	String complaint;
	String cancelReason;

	/**
	 * orderDetail and complaintEntibity must be non-null, since their getters are called right
	 * away.
	 */
	public Complaint(Context context,  ComplaintEntibity complaintEntibity, Order orderDetail) {
		this.order = orderDetail;
		mContext = context;
		myApp = (MyApp) ((Activity) mContext).getApplication();
		activity = (Activity) context;
		this.complaintEntibity = complaintEntibity;
		this.orderId = orderDetail.getOrderID();
		this.complaint = complaintEntibity.getPassenger();
		this.cancelReason = "";
		Log.d("TAXI_PASSENGER", "Thread EvaluationAddTask started...");
	}
	/**
	 * Leaves order and complaintEntibity null; run reads only orderId, complaint and cancelReason,
	 * so it works with either constructor.
	 */
	public Complaint(Context context,  String orderId,String complaint,String cancelReason) {
		this.orderId   = orderId;
		this.complaint = complaint;
		mContext = context;
		myApp = (MyApp) ((Activity) mContext).getApplication();
		activity = (Activity) context;
		this.cancelReason = cancelReason;
		Log.d("TAXI_PASSENGER", "Thread EvaluationAddTask started...");
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {

			HttpClient httpclient = new DefaultHttpClient();
			Passenger passenger = myApp.getCurPassenger();
			String httpUrl = mContext.getResources().getString(
					R.string.api_http_url);
			httpUrl += "/taxi_passenger/complaint.faces";

			// 生成HttpPost对象
			HttpPost httpRequest = new HttpPost(httpUrl);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("phoneNum",passenger.getPhoneNum()));
			params.add(new BasicNameValuePair("password", passenger.getPassword()));
			params.add(new BasicNameValuePair("orderId", orderId));
			params.add(new BasicNameValuePair("complaint", complaint));
			params.add(new BasicNameValuePair("reason", cancelReason));

			// 创建一个消息实例，方便向主Activity里发送消息。
			Message msg = new Message();
			// 703 is the default. It is kept for a null or unmatched reply and when an IOException
			// stops the request.
			msg.what = 703;
			try {
				HttpEntity httpentity = new UrlEncodedFormEntity(params,
						"utf-8");
				httpRequest.setEntity(httpentity);
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				// 判断是否请求成功
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// 获取返回的数据
					String response = EntityUtils.toString(httpResponse
							.getEntity());
					Log.i("response", response);
					if (response != null) {
						response = response.trim();
						// "forbidden" and "error" both map to 4003, "login_error" maps to 20010
						// and "ok" maps to 4001.
						if (response.equals("forbidden")) {
							msg.what = 4003; 
						} else if (response.equals("login_error")) {
							msg.what = 20010; 
						} else if (response.equals("error")) {
							msg.what = 4003; 
						} else if (response.equals("ok")) {
							msg.what = 4001; 
						}
					}

				} else {// 请求未成功
					msg.what = 202;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				((PassengerComplaint) activity).getHandler().sendMessage(msg);
			}
		}
	}

}
