/*
 * Shows an empty waiting screen while it sends one request carrying a reservation id and a list of
 * driver ids to the server, then closes with a result code. onCreate joins the reserve_drivers int
 * array into one underscore-separated string and starts TaskServerOperation. That task builds the
 * request from the string, the reservation id and an optional sentence, and always posts one
 * message to handler. handleMessage, on the main thread, maps the message to the activity result
 * and finishes. Two Back presses in a row cancel with result 103, while other keys or touches
 * reset the count.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MD5;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.StreamUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class ActivityMyDriversPushing extends Activity implements Constant,
		Handler.Callback, GestureDetector.OnGestureListener  {
	Thread thread;
	private Handler handler;
	/**
	 * Back presses since the last other key or touch; the second one cancels.
	 */
	private int intBackCount;	
	private MyApp myApp;
	private int[] reserveDrivers;
	/**
	 * Defaults to 0 if the caller sets no new_reservation_id extra.
	 */
	private int reservationId;
	//driver ids joined with "_", sent as the reserve_drivers parameter
	private String reserveDriversStr="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.waiting);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);
		TextView tvWaiting = (TextView) findViewById(R.id.tvWaiting);
		tvWaiting.setText("");
		reserveDrivers=getIntent().getIntArrayExtra("reserve_drivers");
		reservationId=getIntent().getIntExtra("new_reservation_id",0);
		// Skips zero ids, and ends at once when the extra is missing, which leaves the string
		// empty. For [5, 0, 7] it yields 5_7: a separator follows every id except the one in the
		// last array slot.
		for(int i=0;reserveDrivers!=null&&i<reserveDrivers.length;i++)
		{
			if(reserveDrivers[i]!=0)
			{
				if(i==reserveDrivers.length-1)
					reserveDriversStr+=reserveDrivers[i]+"";
				else
					reserveDriversStr+=reserveDrivers[i]+"_";
			}			
		}
		// Started last so that reserveDriversStr is complete and handler exists before the
		// background thread reads them.
		new TaskServerOperation().execute();
	}
	public Handler getHandler()
	{
		return handler;
	}	

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 701: // success
			setResult(701);
			break;
		case 702: // request failed
			setResult(702);
			break;		
		case 703: // server did not confirm
			setResult(703);
			break;
		default:
			break;
		}
		finish();
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
    	super.onResume();	
	}	

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		if (keyCode==KeyEvent.KEYCODE_BACK) { 
			intBackCount++;
			if(intBackCount<=1)			//confirm cancel waiting
			{
				myApp.displayToast(this.getResources().getString(R.string.back_again_to_cancel));
			}
			else
			{
				if (thread != null && thread.isAlive()) {
					thread.interrupt();
				}
				setResult(103);	
				finish();
			}
		}
		else
		{
			intBackCount=0;
		}//end if
		return true; 
	}

	private class TaskServerOperation extends
			AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {						
		@Override
		//--------------http request-------------------------------------
		protected ArrayList<HashMap<String, String>> doInBackground(
				Void... params) {
			HttpClient httpclient = new DefaultHttpClient();
			String url = getResources().getString(R.string.my_drivers_push_url);
			// reserve_drivers and reservation_id go in unencoded because they are built only from
			// ints and underscores. The free-text request_one_sentence is URL-encoded, and it is
			// left out entirely when the extra is absent.
			url +=  "?phone_num=" + myApp.getAccount()[1] 
			     + "&reserve_drivers="+reserveDriversStr				
			     + "&reservation_id="+reservationId
			     + (getIntent().hasExtra("request_one_sentence") ? "&request_one_sentence=" + java.net.URLEncoder.encode(getIntent().getStringExtra("request_one_sentence")) : "");
			
			HttpPost request = new HttpPost(url);
			Message msg = new Message();
			// Defaults to 703, so any body that is not blank reports the request as unconfirmed.
			msg.what = 703;
			try {
				// The body is account entry 2 passed through MD5.makeMD5Str and
				// StreamUtil.passwordForm; an exception here is caught like a network failure and
				// reported as 702.
				request.setEntity(StreamUtil.passwordForm(MD5.makeMD5Str(myApp.getAccount()[2])));
				String response = httpclient.execute(
						request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + response);
				if (response != null && response.trim().equals("")) {
					msg.what = 701;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				msg.what = 702;
			} catch (IOException e) {
				msg.what = 702;				
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 702;
			} finally {
				// Posting from finally means the screen closes even after an exception.
				handler.sendMessage(msg);
			}// end try
			// The return value goes unused; results travel only through handler.
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			super.onPostExecute(result);
		}

	}
	
	@Override
	public boolean onDown(MotionEvent e) {
			return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
			
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
			return false;
	}	
		
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	      intBackCount=0;	  
	      return true;
	}
}
