/*
 * Background job that sends a raised price and tip for the current order and, once the server
 * accepts them, copies them into the order held by MyApp. run reads the passenger and order from
 * MyApp and posts the credentials, orderId, price and tip through StreamUtil. It reports 4001,
 * 20010 or the default 4003 to OrderUpdatePriceActivity's handler. The context must be an
 * OrderUpdatePriceActivity because of the constructor cast.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.OrderUpdatePriceActivity;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.StreamUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 等待司机时加价 / 加小费：POST update_price.faces（phoneNum、password、orderId、price、tip）
 * 回复 ok → 当前订单的价格和小费随之更新 → 4001；login_error → 20010；其它 → 4003
 */
public class UpdatePriceOrderTask implements Runnable, Constant {
	Context mContext;
	MyApp myApp;
	OrderUpdatePriceActivity activity;
	private String price;
	private String tip;
	private int fromActivity;

	public UpdatePriceOrderTask(Context context, String price, String tip, int fromActivity) {
		this.mContext = context;
		this.myApp = (MyApp) ((Activity) mContext).getApplication();
		this.activity = (OrderUpdatePriceActivity) context;
		this.price = price;
		this.tip = tip;
		this.fromActivity = fromActivity;
		Log.d("TAXI_PASSENGER", "Thread UpdatePriceOrderTask started...");
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			Passenger curPassenger = myApp.getCurPassenger();
			// getCurPassenger and getCurTaxiOrder must both return non-null objects, since run
			// dereferences them while building the parameters.
			TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
			String url = mContext.getResources().getString(R.string.api_http_url) + "/taxi_passenger/update_price.faces";
			Message msg = new Message();
			msg.what = 4003;
			Map<String, String> params = new HashMap<String, String>();
			params.put("phoneNum", curPassenger.getPhoneNum());
			params.put("password", curPassenger.getPassword());
			params.put("orderId", taxiOrder.getOrderId());
			params.put("price", price);
			params.put("tip", tip);
			Log.d("TAXI_PASSENGER", "url:" + url + " from:" + fromActivity);
			String response = StreamUtil.sendHttpClientPOSTRequestString4ReturnId(url, params, "utf-8");
			Log.d("TAXI_PASSENGER", "response text:" + response);
			if (response != null) {
				response = response.trim();
				if (response.equals("ok")) {
					// The local order changes only after "ok", so a refused or failed request
					// leaves MyApp's price and tip untouched; price is parsed as a double ("25.5"
					// becomes 25.5), while tip is stored as the string that was sent.
					taxiOrder.setPrice(Double.parseDouble(price));
					taxiOrder.setTip(tip);
					myApp.setCurTaxiOrder(taxiOrder);
					msg.what = 4001;
				} else if (response.equals("login_error")) {
					msg.what = 20010;
				}
			}
			activity.getHandler().sendMessage(msg);
		}
	}
}
