/*
 * Posts an order-type change for the current taxi order and reports the result to
 * OrderWaitingActivity. run, on a background thread, sends the passenger's phone number and
 * password and the order id through StreamUtil. It then maps the trimmed text reply to a message
 * code. On one reply it also updates the type of MyApp's current taxi order before telling the
 * screen.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.OrderWaitingActivity;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.StreamUtil;

import java.util.HashMap;
import java.util.Map;

public class UpdateOrderTypeTask implements Runnable , Constant{  
	
	Context mContext;
	
	MyApp myApp;
	
	// 1、定义
	Activity activity;
	
	String orderId;   
	
	public UpdateOrderTypeTask(Context context, String orderId) {
		// 2、初始化
		this.mContext = context;
		this.myApp =(MyApp) ((Activity) mContext).getApplication();		
		// This activity must be an OrderWaitingActivity, because run casts it to that class to
		// reach its Handler.
		this.activity = (Activity) context; 
		
		this.orderId = orderId;
		
		Log.d("TAXI_PASSENGER","Thread UpdatePriceOrderTask started...");
	}
	@Override
	public void run() {
		// must not be interrupted
		if(!Thread.currentThread().isInterrupted()){		
			String url =mContext.getResources().getString(R.string.api_http_url) +"/taxi_passenger/update_order_type.faces";
			
			Message msg = new Message();
			// 4003 is the fallback for a null reply, "forbidden", "error", or any text not matched
			// below.
			msg.what = 4003 ;
				
			Map<String, String> params = new HashMap<String, String>();
	        Passenger curPassenger =  myApp.getCurPassenger();			
			params.put("phoneNum", curPassenger.getPhoneNum());  
			params.put("password", curPassenger.getPassword());	
			params.put("orderId", orderId);			
			params.put("type", "");
			
			Log.d("TAXI_PASSENGER","url:"+url);
	  
			String response = StreamUtil.sendHttpClientPOSTRequestString4ReturnId(url, params, "utf-8");
			Log.d("TAXI_PASSENGER","response text:"+response);
			
			// A null reply skips matching and leaves 4003; the message is still sent.
			if(response!=null){
			    response = response.trim();
				if("forbidden".equals(response)  ){ 
					msg.what = 4003;
				}else if("login_error".equals(response)){
					// "login_error" maps to 20010.
					msg.what = 20010;			
				}else if("error".equals(response)){
					msg.what = 4003;
				}else if( "".equals(response) ){
					msg.what = 1079;	
					// getCurTaxiOrder must not be null here; the local order is changed before the
					// Handler gets the message, so the screen sees the new type.
					myApp.getCurTaxiOrder().setType("");
				}						
			}
			((OrderWaitingActivity)activity).getHandler().sendMessage(msg);		
		}
	}
		
}
