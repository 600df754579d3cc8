/*
 * Sends a new ride order to the server as a urlencoded form POST through StreamUtil. The order is
 * built from state held in MyApp: the account, passenger id, selected driver, start place,
 * location, destination and tip. A reply of ok saves a local history order and sends message 5 to
 * ActivityConfirmingCar. Any other reply, including null from a failed request, sends 4. Exactly
 * one message is sent for each run that passed the interrupt check.
 */
package com.elratia.android.taxi.passenger.util;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityConfirmingCar;
import com.elratia.android.taxi.passenger.entity.Driver;

import java.util.HashMap;
import java.util.Map;

/**
 * 向司机发出叫车（旧版直接叫车）：POST send_new_order.faces
 * （phone_num、password、passenger_id、type、driver_id、addr、lati、longi、destination、tips）
 * 回复 ok → 5（已上传，等司机应答；订单记入本机历史订单表）；其它或失败 → 4
 */
public class TaskNewOrder implements Runnable, Constant {

	private Context mContext;
	private ActivityConfirmingCar activity;
	private MyApp myApp;
	private String type;

	public TaskNewOrder(Context context, String type) {
		this.mContext = context;
		// The context must be an ActivityConfirmingCar, whose Handler receives the result.
		this.activity = (ActivityConfirmingCar) context;
		this.myApp = (MyApp) activity.getApplication();
		this.type = type;
		Log.d("TAXI_PASSENGER", "Thread TaskNewOrder started...");
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			String url = mContext.getResources().getString(R.string.api_http_url) + "/taxi_passenger/send_new_order.faces";
			Map<String, String> params = new HashMap<String, String>();
			params.put("phone_num", myApp.getAccount()[1]);
			params.put("password", MD5.makeMD5Str(myApp.getAccount()[2]));
			params.put("passenger_id", myApp.getPassengerId() + "");
			params.put("type", type);
			Driver driver = myApp.getDriver();
			// driver_id is sent only when a driver is selected. The same driver, possibly null, is
			// later passed to saveLocalHistoryOrder.
			if (driver != null) {
				params.put("driver_id", driver.getDriverId() + "");
			}
			// addr is always put, even when null; StreamUtil then sends the bare key "addr" with
			// no "=".
			params.put("addr", myApp.getStartPlace());
			// Latitude and longitude are sent together or not at all.
			if (myApp.getCurLocation() != null) {
				params.put("lati", myApp.getCurLocation().getLatitude() + "");
				params.put("longi", myApp.getCurLocation().getLongitude() + "");
			}
			if (myApp.getDestination() != null) {
				params.put("destination", myApp.getDestination());
			}
			// The tip is sent as text, so 5 is sent as "5".
			params.put("tips", myApp.getTipMoney() + "");
			Log.d("TAXI_PASSENGER", "url:" + url);
			String response = StreamUtil.sendHttpClientPOSTRequestString4ReturnId(url, params, "utf-8");
			Log.d("TAXI_PASSENGER", "response text:" + response);
			Message msg = new Message();
			msg.what = 4;
			// The reply is trimmed first, so "ok" followed by a newline also counts as success.
			if (response != null && response.trim().equals("ok")) {
				msg.what = 5;
				myApp.saveLocalHistoryOrder(driver, myApp.getStartPlace(), myApp.getDestination());
			}
			activity.getHandler().sendMessage(msg);
		}
	}
}
