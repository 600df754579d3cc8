/*
 * Background job that submits a gift exchange for the current passenger and reports the result to
 * ExchangeCreditActivity as a Message code. The constructor keeps the activity, the app object and
 * the delivery form values. run builds a form map from the logged-in passenger, the chosen
 * MaterialDetail and those fields, and posts it through StreamUtil. It then maps the trimmed reply
 * to a code and sends that code to the activity's handler. The context passed in must be an
 * ExchangeCreditActivity, or the constructor casts throw ClassCastException.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ExchangeCreditActivity;
import com.elratia.android.taxi.passenger.entity.MaterialDetail;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.StreamUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 积分兑换礼品：POST exchange_credit.faces（phoneNum、password、materialName、kingtouAmount、
 * name、address、mobile、marks）
 * 回复 ok → 501；credit_not_enough → 505；sold_out → 508；fail → 502；
 * forbidden/error/login_error → 4003；网络失败 → 202
 */
public class ExchangeCreditTask implements Runnable, Constant {
	Context mContext;
	MyApp myApp;
	ExchangeCreditActivity activity;
	private MaterialDetail materialDetail;
	private String name;
	private String address;
	private String mobile;
	private String marks;

	public ExchangeCreditTask(Context context, MaterialDetail materialDetail, String name, String address,
			String mobile, String marks) {
		this.mContext = context;
		this.myApp = (MyApp) ((Activity) mContext).getApplication();
		this.activity = (ExchangeCreditActivity) context;
		this.materialDetail = materialDetail;
		this.name = name;
		this.address = address;
		this.mobile = mobile;
		this.marks = marks;
		Log.d("TAXI_PASSENGER", "Thread ExchangeCreditTask started...");
	}

	@Override
	public void run() {
		// An interrupted thread skips the request entirely and posts no message, so the activity
		// gets no reply at all.
		if (!Thread.currentThread().isInterrupted()) {
			// run assumes a logged-in passenger; a null getCurPassenger would throw at the first
			// params.put below.
			Passenger curPassenger = myApp.getCurPassenger();
			String url = mContext.getResources().getString(R.string.api_http_url) + "/taxi_passenger/exchange_credit.faces";
			Message msg = new Message();
			// 202 stays in place when StreamUtil returns null, so a failed request still reaches
			// the handler.
			msg.what = 202;
			Map<String, String> params = new HashMap<String, String>();
			params.put("phoneNum", curPassenger.getPhoneNum());
			params.put("password", curPassenger.getPassword());
			params.put("materialName", materialDetail.getMaterialName());
			params.put("kingtouAmount", materialDetail.getKingtouAmount());
			params.put("name", name);
			params.put("address", address);
			params.put("mobile", mobile);
			params.put("marks", marks);
			Log.d("TAXI_PASSENGER", "url:" + url);
			String response = StreamUtil.sendHttpClientPOSTRequestString4ReturnId(url, params, "utf-8");
			Log.d("TAXI_PASSENGER", "response text:" + response);
			if (response != null) {
				// Trimming lets a reply with trailing whitespace, such as "ok\n", still match the
				// exact comparisons below.
				response = response.trim();
				if (response.equals("ok")) {
					msg.what = 501;
				} else if (response.equals("credit_not_enough")) {
					msg.what = 505;
				} else if (response.equals("sold_out")) {
					msg.what = 508;
				} else if (response.equals("fail")) {
					msg.what = 502;
				} else {
					// Any other non-null reply, including text this code does not recognise, falls
					// through to 4003.
					msg.what = 4003;
				}
			}
			activity.getHandler().sendMessage(msg);
		}
	}
}
