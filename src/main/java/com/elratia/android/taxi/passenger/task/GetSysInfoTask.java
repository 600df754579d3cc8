/*
 * Downloads system settings once and copies them into the shared MyApp: the service passenger's id
 * and phone number, two order wait times, a replay order time and the latest news id. Unlike the
 * sibling tasks it posts no Message. When a news id arrives it calls setNewNotice directly, so the
 * context must be a HomeActivity. A network failure returns quietly, and a parse error abandons
 * every field not yet copied.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.HomeActivity;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * 获取系统信息异步任务
 * */
public class GetSysInfoTask implements Runnable, Constant {
	Context mContext;
	MyApp myApp;
	public GetSysInfoTask(Context context) {
		super();
		this.mContext = context;
		this.myApp = (MyApp) ((Activity) mContext).getApplication();
		Log.d("TAXI_PASSENGER", "Thread GetSysInfoTask started...");
	}
	
	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);
			url += "/taxi_passenger/getSysInfo.faces";
			String responseData = "";
			try {
				Log.d("TAXI_PASSENGER", "url:" + url);
				HttpGet request = new HttpGet(url);
				responseData = httpclient.execute(request,
						new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + responseData);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return;
			}catch (IOException e) {
				e.printStackTrace();
				return;
			}
			if(responseData == null) return;
			responseData = responseData.trim();
			try {
				JSONObject jsonObj = new JSONObject(responseData);
				// The existing service passenger is updated in place and written back at the end.
				// A missing key leaves that attribute unchanged.
				Passenger sysPassenger = myApp.getServicePassenger();
				if(jsonObj.has("passengerId")){
					sysPassenger.setId(jsonObj.getInt("passengerId")+"");
				}
				if(jsonObj.has("phoneNum")){
					sysPassenger.setPhoneNum(jsonObj.getString("phoneNum"));
				}
				if(jsonObj.has("orderWaitTime")){
					String waitTimeStr = jsonObj.getString("orderWaitTime");
					// Only the first two entries are used. A value such as 30,60 sets the first
					// wait time to 30 and the second to 60. A single value such as 30 sets
					// neither.
					String[] strArray = waitTimeStr.split(",");//多个等待时间，用逗号分隔
					if(strArray.length > 1){
						System.out.println("等待时间："+strArray[0]+ "  "+strArray[1]);
						myApp.setFirstWaitTime( Integer.parseInt(strArray[0]));
						myApp.setSecondWaitTime(Integer.parseInt(strArray[1]));
					}
				}
				if(jsonObj.has("replayOrderTime")){
					String replayOrderTimeStr = jsonObj.getString("replayOrderTime");
					// Non-numeric text makes Integer.parseInt throw NumberFormatException. The
					// catch below then skips the remaining keys and setServicePassenger, but
					// values already stored on MyApp stay stored.
					int replayOrderTimeInt = Integer.parseInt(replayOrderTimeStr);
					myApp.setReplayOrderTime(replayOrderTimeInt);
				}
				if(jsonObj.has("newsId")){
					String newsIdStr = jsonObj.getString("newsId");
					int newsIdInt = Integer.parseInt(newsIdStr);
					System.out.println("----newsIdInt:"+newsIdInt);
					// The id is saved before setNewNotice is called, so the activity sees the new
					// value.
					myApp.setNewIds(newsIdInt);
					((HomeActivity) mContext).setNewNotice();
				}
				myApp.setServicePassenger(sysPassenger);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}

}
