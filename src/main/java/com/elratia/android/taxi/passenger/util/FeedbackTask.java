/*
 * Sends the passenger's feedback to the server as one HTTP GET on a worker thread and reports the
 * outcome to the feedback screen. The constructor takes that screen as its Context and reaches the
 * app object through it. run() builds the query from the passenger id, the optional name and phone
 * held by the app, and the URL-encoded text. The result goes back only as a Message to the
 * screen's handler: 302 when the body reads ok, 301 for any other body, 304 when the request
 * throws.
 */
package com.elratia.android.taxi.passenger.util;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityFeedbacking;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 
 *  发送反馈信息主体类
 * 
 */
public class FeedbackTask implements Runnable ,Constant{
	
	private Context mContext;
	private ActivityFeedbacking activityFeedbacking;
	private MyApp myApp;
	private String feedbackContent;
	
	public FeedbackTask(Context mContext,String fContent)
	{
		this.mContext = mContext;
		this.feedbackContent = fContent;
		// The context must be an ActivityFeedbacking or this cast throws; it supplies both the
		// reply handler and the app object.
		this.activityFeedbacking = (ActivityFeedbacking)mContext;
		this.myApp = (MyApp)activityFeedbacking.getApplication();
		Log.d("TAXI_PASSENGER","Thread FeedbackTask started...");
	}
	@Override
	public void run() 
	{
		// The interrupt flag is checked once, before any work; an interrupt after this point does
		// not stop the request.
		if(!Thread.currentThread().isInterrupted()) 
		{
			//向服务器提交反馈
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.feedback_url);
			url += "?passenger_id="+myApp.getPassengerId();
			// If encoding fails, this marker is sent as the feedback text instead.
			String encodedContentStr = "encode_error";
			try {
				encodedContentStr = URLEncoder.encode(feedbackContent,"utf-8");
				// Index 0 of the account holds the name and index 1 the phone; each is sent only
				// when it differs from its input hint, so an untouched placeholder is left out.
				if(!myApp.getAccount()[0].equals(activityFeedbacking.getResources().getString(R.string.name_hint)))
				{
					url += "&real_name="+URLEncoder.encode(myApp.getAccount()[0],"utf-8");
				}
				
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			if(!myApp.getAccount()[1].equals(activityFeedbacking.getResources().getString(R.string.phone_hint)))
			{
				url += "&phone_num="+myApp.getAccount()[1];
			}
			url += "&feedback_content="+encodedContentStr;
			Log.d("TAXI_PASSENGER","url:"+url);
			HttpGet request = new HttpGet(url);
			Message msg = new Message();
			msg.what = 301;
			
			try {
				// Create a response handler
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler throws for status codes of 300 and above, so such replies
				// end in 304 rather than 301.
				String responseText = httpclient.execute(request, responseHandler);
				Log.d("TAXI_PASSENGER","response text:"+responseText);
				if(responseText != null && responseText.trim().equals("ok"))
				{
					msg.what = 302;
				}
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				msg.what = 304;
			} catch (IOException e) {
				e.printStackTrace();
				msg.what = 304;
			} catch(Exception e)
			{
				e.printStackTrace();
				msg.what = 304;
			}
			finally
			{
				// Sent from finally, so every run that passes the interrupt check delivers exactly
				// one message.
				activityFeedbacking.getHandler().sendMessage(msg);
			}
		}//end if
	}
}
