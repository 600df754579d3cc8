/*
 * Checks a phone verification code over HTTPS for the login screen and, on success, stores a new
 * current Passenger in MyApp. run builds a query string from the key, phone number, type and
 * company id resource, sends it through HttpsUtil, and turns the JSON Result into a Message for
 * ActivityLogin's handler.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityLogin;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *手机验证码检验
 */
public class AuthenticatePhoneRegisterTask implements Runnable, Constant {
	Context mContext;
	MyApp myApp;
	ActivityLogin activity;
	private String phoneNum;
	private String key;
	private int type;
	
	private String companyid;//公司id
	
	public AuthenticatePhoneRegisterTask(Context context, String phoneNum, String key, int type) {
		mContext = context;
		myApp = (MyApp)((Activity)mContext).getApplication();
		// Only an ActivityLogin context works here; any other activity type makes this cast throw.
		activity = (ActivityLogin)context;
		this.phoneNum = phoneNum;
		this.key = key;
		this.type = type;
		//获取公司id
 		companyid  = activity.getResources().getString(R.string.companyid);
		Log.d("TAXI_PASSENGER", "Thread SendAuthCodeTask started...");
	   }

	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			String https = mContext.getResources().getString(R.string.api_https_url);
			String query = "__from=android&module=User&action=AuthenticatePhoneRegister";
			query += "&key=" + key + "&PhoneNo=" + phoneNum + "&type=" + type + "&companyid="+companyid;
			System.out.println("query:"+query);
			String response = HttpsUtil.sendHttpsReturnString(https, query);
			Message msg = new Message();
			if (response.equals("error")) {
				msg.what = 10000;
			} else {
				try {
					JSONObject jsonObj = new JSONObject(response);
					if(jsonObj.has("Result")) {
						String result = jsonObj.getString("Result");
						if(!CommMethod.isEmpty(result)) {
							// Any Result that contains SM0 is treated as a result code and mapped
							// through Constant.SMresultEnum.
							if (result.indexOf("SM0") > -1){
								msg.what = Constant.SMresultEnum.getCodeIntByCode(result);
							} else if(result.indexOf(",") > -1) {
								// A success Result holds the passenger id and phone number
								// separated by a comma. For example, "17,555" sets id "17" and
								// phone "555", then 20002 is sent.
								String array[] = result.split(","); 
								if(array!=null && array.length>0) {
								   	Passenger passenger= new Passenger();
								   	passenger.setId(array[0]); 
								   	passenger.setPhoneNum(array[1]);
								   	myApp.SetCurPassenger(passenger);
								   	msg.what = 20002;
								} 
							}
						}
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
			System.out.println("====:"+response);
			// If nothing matched, msg.what is still 0 when it reaches the handler.
			activity.getHandler().sendMessage(msg);
			}
	     }
}
