/*
 * Cancels an order on the server for the current passenger and tells the screen that started it
 * how the cancel went. run posts the phone number, password, order id and reason to
 * cancel_order.jsp through StreamUtil and maps the plain-text reply to a Message code. It clears
 * MyApp's current taxi order only when the server answers "ok".
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.NoGetOnReasonActivity;
import com.elratia.android.taxi.passenger.activity.OrderCancelDialogActivity;
import com.elratia.android.taxi.passenger.activity.PassengerCancelOrder;
import com.elratia.android.taxi.passenger.activity.OrderWaitingActivity;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.StreamUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 *取消订单的任务类
 */
public class CancelOrderTask implements Runnable, Constant {
	Context mContext;
	MyApp myApp;
	Activity activity;
	String reason;
	String orderId;
	/**
	 * Read only when the activity is neither OrderCancelDialogActivity nor PassengerCancelOrder: 1
	 * selects NoGetOnReasonActivity, and any other value selects OrderWaitingActivity.
	 */
	int fromActivity;
	
	public CancelOrderTask(Context context, String reason, String orderId,int fromActivity) {
		mContext = context;
		myApp = (MyApp)((Activity)mContext).getApplication();
		activity = (Activity)context;
		this.reason = reason;
		this.fromActivity = fromActivity;
		this.orderId = orderId;
		Log.d("TAXI_PASSENGER", "Thread CancelOrderTask started...");
	   }

	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			// getCurPassenger must return a passenger, since its phone number and password are
			// read below.
			Passenger curPassenger = myApp.getCurPassenger();
			String url = mContext.getResources().getString(R.string.api_http_url);
			url+="/taxi_passenger/cancel_order.jsp";
			Message msg = new Message();
			// 4003 is the default, so a null reply or unknown text is reported the same way as
			// "forbidden" or "error".
			msg.what = 4003;
			Map<String,String> params=new HashMap<String,String>();
			params.put("phoneNum", curPassenger.getPhoneNum());
			params.put("password", curPassenger.getPassword());
			params.put("orderId", orderId);
			params.put("reason", reason);
			String response = StreamUtil.sendHttpClientPOSTRequestString4ReturnId(url, params, "utf-8");
			Log.d("TAXI_PASSENGER", "response text:" + response);
			if (response != null) {
				response = response.trim();
				if (response.equals("forbidden")) {
					msg.what = 4003; 
				} else if (response.equals("login_error")) {
					msg.what = 20010; 
				} else if (response.equals("error")) {
					msg.what = 4003; 
				} else if (response.equals("ok")) {
					msg.what = 1075;
					// 将保存的当前taxiOrder设置为null
					myApp.setCurTaxiOrder(null);
				}
			}
			// The activity's own type is tested first and fromActivity decides only after that;
			// the last two casts throw if the activity is not of the chosen class.
			if (activity instanceof OrderCancelDialogActivity) {
				((OrderCancelDialogActivity) activity).getHandler().sendMessage(msg);
			} else if (activity instanceof PassengerCancelOrder) {
				((PassengerCancelOrder) activity).getHandler().sendMessage(msg);
			} else if(fromActivity == 1){
    			((NoGetOnReasonActivity) activity).getHandler().sendMessage(msg);
			}else{
			    ((OrderWaitingActivity) activity).getHandler().sendMessage(msg);
			}
			}
	     }
}
