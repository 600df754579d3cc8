/*
 * Background job that tells the server the passenger has boarded the given order, and reports the
 * result to the screen that asked. run posts the current passenger's credentials, the order id and
 * confirm=1 through StreamUtil. It maps a trimmed "ok" to 4001 and "login_error" to 20010, then
 * sends the message to OrderGetOnActivity or OrderFee, whichever the context is.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.OrderFee;
import com.elratia.android.taxi.passenger.activity.OrderGetOnActivity;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.StreamUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 乘客确认已上车：POST confirm_get_on.faces（phoneNum、password、orderId、confirm=1）
 * 回复 ok → 4001；login_error → 20010；其它 → 4003
 */
public class GetOnOrderTask implements Runnable, Constant {
	Context mContext;
	MyApp myApp;
	Activity activity;
	private TaxiOrder taxiOrder;

	public GetOnOrderTask(Context context, TaxiOrder taxiOrder) {
		this.mContext = context;
		this.myApp = (MyApp) ((Activity) mContext).getApplication();
		this.activity = (Activity) context;
		this.taxiOrder = taxiOrder;
		Log.d("TAXI_PASSENGER", "Thread GetOnOrderTask started...");
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			Passenger curPassenger = myApp.getCurPassenger();
			String url = mContext.getResources().getString(R.string.api_http_url) + "/taxi_passenger/confirm_get_on.faces";
			Message msg = new Message();
			// 4003 is the default, so a null response from StreamUtil and any reply this code does
			// not recognise are reported the same way.
			msg.what = 4003;
			Map<String, String> params = new HashMap<String, String>();
			params.put("phoneNum", curPassenger.getPhoneNum());
			params.put("password", curPassenger.getPassword());
			params.put("orderId", taxiOrder.getOrderId());
			// confirm is always "1" in this task; it has no path that sends any other value.
			params.put("confirm", "1");
			Log.d("TAXI_PASSENGER", "url:" + url);
			String response = StreamUtil.sendHttpClientPOSTRequestString4ReturnId(url, params, "utf-8");
			Log.d("TAXI_PASSENGER", "response text:" + response);
			if (response != null) {
				response = response.trim();
				if (response.equals("ok")) {
					msg.what = 4001;
				} else if (response.equals("login_error")) {
					msg.what = 20010;
				}
			}
			// An activity of any other type receives no message, even though the request has
			// already been sent.
			if (activity instanceof OrderGetOnActivity) {
				((OrderGetOnActivity) activity).getHandler().sendMessage(msg);
			} else if (activity instanceof OrderFee) {
				((OrderFee) activity).getHandler().sendMessage(msg);
			}
		}
	}
}
