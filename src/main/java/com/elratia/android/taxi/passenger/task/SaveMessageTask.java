/*
 * Posts a message record (sender, receiver and content) to the server's saveMessage endpoint from
 * a background thread. The reply is only logged and nothing is sent to any Handler, so callers get
 * no result back.
 */
package com.elratia.android.taxi.passenger.task;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.StreamUtil;

import java.util.HashMap;
import java.util.Map;

public class SaveMessageTask implements Runnable , Constant{  
	
	Context mContext;
	
	// 1、定义	
	
	String sendTel;
	String receiveTel;
	String content;
	
	/**
	 * Unlike the other tasks, this one needs only a Context, not an Activity.
	 */
	public SaveMessageTask(Context context, String sendTel, String receiveTel, String content) {
		// 2、初始化
		this.mContext = context;
		
		this.sendTel = sendTel;
		this.receiveTel = receiveTel;
		this.content = content;
		Log.d("TAXI_PASSENGER","Thread SaveMessageTask started...");
	}
	@SuppressWarnings("unused")
	@Override
	public void run() {
		// must not be interrupted
		if(!Thread.currentThread().isInterrupted()){		
			String url =  mContext.getResources().getString(R.string.api_http_url) +"/taxi_passenger/saveMessage.faces";
			Message msg = new Message();
			msg.what = 4003;
				
			Map<String, String> params = new HashMap<String, String>();
			params.put("", sendTel);
			params.put("receiveTel", receiveTel);
			params.put("content", content);
			
			Log.d("TAXI_PASSENGER","url:"+url);
	  
			// The parameter map goes to StreamUtil with "utf-8" as the charset; the returned
			// string is only logged.
			String response = StreamUtil.sendHttpClientPOSTRequestString4ReturnId(url, params, "utf-8");
			Log.d("TAXI_PASSENGER","response text:"+response);
		}
	}
		
}
