/*
 * Calls the server's StoreDrivers action for the current passenger and a driver, then tells the
 * calling screen how it went. The constructor keeps the activity plus a driver id and a
 * fromActivity string. run, on a background thread, sends a GET with the passenger id and the
 * driver id and maps the JSON Result to a message code. It then picks the Handler by comparing
 * fromActivity with five activity class names. The string must name the class of the activity
 * actually passed in, or the cast fails, and an unknown string means no message is sent.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivitycarDetails;
import com.elratia.android.taxi.passenger.activity.Activityqxorder;
import com.elratia.android.taxi.passenger.activity.MyOrderHistoryListActivity;
import com.elratia.android.taxi.passenger.activity.OrderDetailActivity;
import com.elratia.android.taxi.passenger.activity.StatusFinishOrder;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/*
收藏司机
通过用户id以及司机id，执行操作
*/
public class StoreDriversTask implements Runnable , Constant{  
	
	Context mContext;
	
	MyApp myApp;
	
	// 1、定义
	Activity activity;
	
	private String driverId;
	private String fromActivity;
	
	public StoreDriversTask(Context context, String driverId, String fromActivity) {
		// 2、初始化
		this.mContext = context;
		this.myApp =(MyApp) ((Activity) mContext).getApplication();		
		this.activity = (Activity) context; 
		
		this.driverId = driverId;
		this.fromActivity= fromActivity;		
		Log.d("TAXI_PASSENGER","Thread StoreDriversTask started...");
	}
	@Override
	public void run() {
		// must not be interrupted
		if(!Thread.currentThread().isInterrupted()){		
			// A logged-in passenger is required, because its id goes into the URL.
			Passenger curPassenger =  myApp.getCurPassenger();
			HttpClient httpclient = new DefaultHttpClient();			
			 
			String url =mContext.getResources().getString(R.string.api_http_url);			
			
			url += "&module=User&action=StoreDrivers&userID="+ curPassenger.getId() + "&driversID="+this.driverId ;
														
			System.out.println("url:"+url);
	  
			/**
			 * Process the HTTP Response
			 */
			String response = null;
			// what is 0 if the request throws before the fallback below is set.
			Message msg = new Message();
			try {
				HttpGet request = new HttpGet(url);  		
				
				response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER","response text:"+response);
					
				response = response.trim();
				// 10000 is the fallback for an error reply, unparseable JSON, a missing Result, or
				// a Result other than the two known codes.
				msg.what = 10000;	
				if(response.indexOf("error")>-1){ // when server error	
					msg.what = 10000;
				}else {
					//首选判断是否有数据返回
					try {
						JSONObject jsonObj = new JSONObject(response);
						if(jsonObj.has("Result")){
							String result = jsonObj.getString("Result");
							// For example, {"Result":"US0013"} gives 41101 and "US0014" gives
							// 41102; any other Result keeps 10000.
							if(result.equals("US0013")){
					            msg.what = 41101 ;  
							}else if(result.equals("US0014")){
					            msg.what = 41102;			        	
							}				
						}
								
					} catch (JSONException e) {
						e.printStackTrace();
					}	
					
				}
			} catch (ClientProtocolException e) {
				// On ClientProtocolException or IOException msg.what stays 0, yet the message is
				// still sent below.
				e.printStackTrace();					
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// 通知activty
			if(fromActivity.equals("MyOrderHistoryListActivity")){
				((MyOrderHistoryListActivity) activity).getHandler().sendMessage(msg);
			}else if(fromActivity.equals("ActivitycarDetails")){
				((ActivitycarDetails) activity).getHandler().sendMessage(msg);
			}else if(fromActivity.equals("Activityqxorder")){
				((Activityqxorder) activity).getHandler().sendMessage(msg);
			}else if(fromActivity.equals("StatusFinishOrder")){
				((StatusFinishOrder) activity).getHandler().sendMessage(msg);
			}else if(fromActivity.equals("OrderDetailActivity")){
				((OrderDetailActivity) activity).getHandler().sendMessage(msg);
			}
					
		}
	}
		
}
