/*
 * Submits a taxi order built from MyApp's current order and passenger, and reports the result to
 * the screen that started it. The constructor used decides the kind of order. With a useTime, the
 * order is marked r, its own use time is sent, and the result goes to ReserveActivity. Without
 * one, it is marked p and the result goes to OrderComfirmActivity. On success the server's order
 * id is written back onto the shared order.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.OrderComfirmActivity;
import com.elratia.android.taxi.passenger.activity.ReserveActivity;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.StreamUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 新订单异步任务
 * */
public class NewOrderTask implements Runnable, Constant {
	Context mContext;
	String useTime;
	Activity activity;
	MyApp myApp;
	public NewOrderTask(Context context) {
		super();
		this.mContext = context;
		this.myApp = (MyApp) ((Activity) mContext).getApplication();
		activity = (Activity) context;
		Log.d("TAXI_PASSENGER", "Thread NewOrderTask started...");
	}
	
	/**
	 * Only whether useTime is null matters. Its value is never sent; the order's getUseTime() is
	 * sent instead.
	 */
	public NewOrderTask(Context context, String useTime) {
		super();
		this.mContext = context;
		this.myApp = (MyApp) ((Activity) mContext).getApplication();
		activity = (Activity) context;
		this.useTime = useTime;
		Log.d("TAXI_PASSENGER", "Thread NewOrderTask started...");
	}
	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			String url = mContext.getResources().getString(R.string.api_http_url);
			url += "/taxi_passenger/newOrder.faces";
			Message msg = new Message();
			// 4003 remains the result for a null reply or for any reply not matched below.
			msg.what = 4003;
			
			String encoding = "utf-8";
			Map<String, String> params = new HashMap<String, String>();
			TaxiOrder order = myApp.getCurTaxiOrder();
			Passenger curPassenger = myApp.getCurPassenger();
			params.put("phoneNum", curPassenger.getPhoneNum());
			params.put("password", curPassenger.getPassword());
			//参数 : 经纬度, 出发地,目的地,小费,人数,价格,预约时间(如果有预设时间,表示预约订单)
			params.put("startLati",	order.getStartLat());//得到纬度
			params.put("startLongti", order.getStartLng());//得到经度
			params.put("startAddr",  order.getStartAddr());//得到出发地
			params.put("endAddr", order.getEndAddr());//得到目的地
			params.put("endLati", order.getEndLat());
			params.put("endLongti", order.getEndLng());
			params.put("tip", order.getTip());
			params.put("peopleCount", order.getPeopleCount());
			// The price is joined with an empty string to turn it into text.
			params.put("price",order.getPrice()+"");
			if(useTime != null){
				params.put("useTime",order.getUseTime());
				order.setType("r");
			}else{
				order.setType("p");
			}
			// A bond id of zero or below is left out of the request.
			if(order.getBondId()>0){
				params.put("bondId",order.getBondId()+"");
			}
			
			Log.d("TAXI_PASSENGER", "url:" + url);
			String responseData = StreamUtil.sendHttpClientPOSTRequestString4ReturnId(url, params, encoding);
			Log.d("TAXI_PASSENGER", "response text:" + responseData);
			if(responseData != null){
				responseData = responseData.trim();
				if(responseData.equals("forbidden")){
					msg.what = 4003;
				}else if(responseData.equals("login_error")){
					msg.what = 20010;
				}else if(responseData.equals("error")){
					msg.what = 4003;
				}else if(responseData.indexOf("ok")>-1){
					String[] str4Order = responseData.split(",");
					String orderId = str4Order[1];
					order.setOrderId(orderId);
					msg.what = 4001;
				}
			}
			// The handler target is chosen by the same null test as the order type. The activity
			// must therefore match the constructor used, or the cast fails.
			if(useTime == null){
				((OrderComfirmActivity)activity).getHandler().sendMessage(msg);
			}else{
				((ReserveActivity)activity).getHandler().sendMessage(msg);
			}
			
		}
		
	}

}
