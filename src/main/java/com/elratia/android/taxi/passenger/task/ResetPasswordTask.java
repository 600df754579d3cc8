/*
 * Asks the HTTPS API to reset a passenger's password and passes a result code back to
 * ForgetPasswordNextActivity's Handler. The constructor needs that activity as its context and
 * reads the company number from resources. run is meant for a background thread: it builds a query
 * string, sends it through HttpsUtil and sorts the reply into three cases. A reply containing
 * "error", a JSON object with a Result field, or anything else, which keeps the fallback code
 * 10000.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ForgetPasswordNextActivity;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordTask implements Runnable , Constant{  
	
	Context mContext;
	
	MyApp myApp;
	
	// 1、定义
	ForgetPasswordNextActivity activity;
	
	private String phoneNum;
	private String pwd;
	private String companyid;
	
	public ResetPasswordTask(Context context, String phoneNum, 
			String pwd) {
		// 2、初始化
		this.mContext = context;
		this.myApp =(MyApp) ((Activity) mContext).getApplication();		
		// This cast ties the task to ForgetPasswordNextActivity; any other context throws here.
		this.activity = (ForgetPasswordNextActivity) context; 
		
		this.phoneNum = phoneNum;
		this.pwd = pwd;
		this.companyid =  activity.getResources().getString(R.string.companyid);//公司编号
	
		Log.d("TAXI_PASSENGER","Thread ResetPasswordTask started...");
	}
	@Override
	public void run() {   	
		// must not be interrupted
		if(Thread.currentThread().isInterrupted()==false){	 
			
			String https= mContext.getResources().getString(R.string.api_https_url);
			String query = "__from=android&module=User&action=ResetPassword&PhoneNo="+phoneNum+"";
			query += pwd +"&companyid="+this.companyid;
									
			// 只打印不含密码的部分
			System.out.println("query:"+query.substring(0, query.indexOf("&PhoneNo=")));
			/**
			 * Process the HTTP Response
			 */
			String response =  HttpsUtil.sendHttpsReturnString(https, query);
			Message msg = new Message();
			msg.what = 10000;
			// The "error" check runs before any JSON parsing, so a reply containing that word
			// anywhere counts as a server error even if it also has Result.
			if(response.indexOf("error")>-1){ // when server error					
				msg.what = 10000;			
			}else if(response.indexOf("Result")>-1){
				try {
					JSONObject jsonObj = new JSONObject(response);
					String result = jsonObj.getString("Result");
					if(!CommMethod.isEmpty(result)){
						if(result.equals("")){
							msg.what = 30010;	
						}else if(result.indexOf("")>-1){
							// Other Result codes are turned into message codes by
							// USresultEnum.getCodeIntByCode.
							msg.what = Constant.USresultEnum.getCodeIntByCode(result);
						}
				    }
				} catch (JSONException e) {
					// A reply that is not valid JSON is only printed; msg keeps 10000 and is still
					// sent below.
					e.printStackTrace();
				}		
			}	
			activity.getHandler().sendMessage(msg);		
		}
	}


		
}
