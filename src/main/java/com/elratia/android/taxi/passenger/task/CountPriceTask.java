/*
 * Posts the trip distance and the current passenger's id to the count_price endpoint on a worker
 * thread, then reports the outcome to OrderComfirmActivity's handler. On a JSON reply it stores
 * countPrice and the optional couponPrice on the activity before switching the message code to
 * 1072. A null reply, the text "error" or JSON that cannot be read all leave the default code
 * 4003. The context must be an OrderComfirmActivity, or the casts in run fail.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.OrderComfirmActivity;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.StreamUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：计算路程式费用，异步方式
 * 
 */
public class CountPriceTask implements Runnable, Constant {

	Context mContext;
	MyApp myApp;
	Activity activity;
	String distance;

	public CountPriceTask(Context context, String distance) {
		mContext = context;
		// The context must be an Activity whose application is MyApp; otherwise the constructor
		// throws ClassCastException.
		myApp = (MyApp) ((Activity) mContext).getApplication();
		activity = (Activity) context;
		this.distance = distance;
		Log.d("TAXI_PASSENGER", "Thread CountPriceTask started...");
	}

	public void run() {

		// Checked once at the start; if the thread is already interrupted, no request is made and
		// no message is sent.
		if (!Thread.currentThread().isInterrupted()) {

			String url = mContext.getResources().getString(R.string.api_http_url) + "/taxi_passenger/count_price.faces";

			Message msg = new Message();
			// Default outcome, kept whenever the reply yields no usable price.
			msg.what = 4003;
			Map<String, String> params = new HashMap<String, String>();
			params.put("distance", distance);
			params.put("id", myApp.getCurPassenger().getId());
			Log.d("TAXI_PASSENGER", "url:" + url);
			String responseText = StreamUtil.sendHttpClientPOSTRequestString4ReturnId(url, params, "utf-8");
			Log.d("TAXI_PASSENGER", "response text:" + responseText);			
			if (responseText != null) {
				responseText = responseText.trim();
				if (responseText.equals("error")) {
					msg.what = 4003;
				} else {
					try {
						JSONObject retJSONObject = new JSONObject(responseText);
						// getString throws JSONException when countPrice is absent, so neither
						// setter runs and the code stays 4003.
						String countPrice = retJSONObject.getString("countPrice");
						String couponPrice = null;
						// couponPrice is optional; when the key is missing the activity receives
						// null.
						if(retJSONObject.has("couponPrice")){
							couponPrice = retJSONObject.getString("couponPrice");
						} 
						((OrderComfirmActivity) activity).setCountPrice(countPrice);
						((OrderComfirmActivity) activity).setCouponPrice(couponPrice);							
						// Set only after both setters have run, so the 1072 handler can read the
						// stored prices.
						msg.what = 1072;		

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
			((OrderComfirmActivity) activity).getHandler().sendMessage(msg);
		}
	}

}
