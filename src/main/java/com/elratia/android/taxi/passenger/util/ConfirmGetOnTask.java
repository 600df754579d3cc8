/*
 * Sends the passenger's answer to the driver's get-on question on a worker thread. run reads the
 * signed-in passenger and the current order from MyApp, POSTs them with confirm set to 1 or 0, and
 * only logs the reply. The Context must be an Activity whose Application is MyApp.
 */
package com.elratia.android.taxi.passenger.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;

import java.util.HashMap;
import java.util.Map;

/**
 * 回答司机的“确认上车”：POST confirm_get_on.faces（phoneNum、password、orderId、confirm=1/0）
 * 调用界面随即关闭，不回消息
 */
public class ConfirmGetOnTask implements Runnable, Constant {

	private Context mContext;
	private MyApp myApp;
	private boolean isConfirmed;

	public ConfirmGetOnTask(Context context, boolean isConfirmed) {
		this.mContext = context;
		this.myApp = (MyApp) ((Activity) context).getApplication();
		this.isConfirmed = isConfirmed;
		Log.d("TAXI_PASSENGER", "Thread ConfirmGetOnTask started...");
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			// Without a session nothing is sent. getCurTaxiOrder creates an empty order when none
			// is set, so with a session the request always goes out.
			if (!myApp.isLogin()) {
				return;
			}
			Passenger curPassenger = myApp.getCurPassenger();
			TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
			String url = mContext.getResources().getString(R.string.api_http_url) + "/taxi_passenger/confirm_get_on.faces";
			Map<String, String> params = new HashMap<String, String>();
			params.put("phoneNum", curPassenger.getPhoneNum());
			params.put("password", curPassenger.getPassword());
			params.put("orderId", taxiOrder.getOrderId());
			params.put("confirm", isConfirmed ? "1" : "0");
			Log.d("TAXI_PASSENGER", "url:" + url);
			String response = StreamUtil.sendHttpClientPOSTRequestString4ReturnId(url, params, "utf-8");
			Log.d("TAXI_PASSENGER", "response text:" + response);
		}
	}
}
