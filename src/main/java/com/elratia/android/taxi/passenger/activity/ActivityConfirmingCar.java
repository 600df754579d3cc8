/*
 * Waits for a driver to answer a new order. onCreate starts a TaskNewOrder thread with the
 * intent's broadcast type, a 120-second countdown, a broadcast receiver and a dim-screen wake
 * lock, and sets app status 2. A response broadcast carries a comma-separated string; its third
 * field is mapped by myApp.getPlainResponse to a message code, and handleMessage turns that code
 * into an app status and an activity result. A timeout gives result 3, and the cancel button or
 * two back presses open ActivityCancelOrder. onDestroy undoes the wake lock, the receiver and the
 * timer that onCreate set up.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.TaskNewOrder;

public class ActivityConfirmingCar extends Activity implements Constant,Handler.Callback,GestureDetector.OnGestureListener{

	String type;
	private Handler handler;
	private TextView tvCountDown;
	private CountDownTimer countDownTimer;
	private BroadcastReceiver receiver;
	private Button btnCancel;
	private MyApp myApp;
	
	/**
	 * Counts back presses in a row. Any other key or a touch resets it to zero.
	 */
	private int intBackCount;
	
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.confirming_car);
		
		myApp=(MyApp)getApplication();
		handler=new Handler(this);
		
		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Keeps the screen on, dimmed, while waiting. It is acquired in onCreate and released in
		// onDestroy.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "TAXI_PASSENGER");
		
		tvCountDown=(TextView)findViewById(R.id.count_down_num);
		btnCancel=(Button) findViewById(R.id.btn_cancel);
		type=getIntent().getStringExtra("is_broadcast_type");
		getIntent().getStringExtra("voice_path");
		
		// The task gets this activity and the broadcast type and runs off the main thread.
		new Thread(new TaskNewOrder(this,type)).start();
		
		startCountDown();
		initReceiver();
		registerReceiver();
		
		wakeLock.acquire();
		
		btnCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				confirmDialog();
			}
		});
		
		// Status 2 marks "waiting for a driver". The exit paths set 1, or 3 when a driver accepts.
		myApp.setAppStatus(2);
		
	}
	
	
	protected void confirmDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("");
        builder.setTitle("");

        builder.setPositiveButton("取消叫车", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // The stored driver is cleared before the order is cancelled.
                ActivityConfirmingCar.this.myApp.setDriver(null);
                cancelOrder();
            }
        });

        builder.setNegativeButton("继续等待", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        builder.create().show();
	}
	
	
	private void initReceiver(){
		receiver=new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("com.elratia.android.taxi.passenger.action.response_for_new_order")){
					Log.d("TAXI_PASSENGER", "initReceiver##################");
					String response=intent.getStringExtra("response_for_new_order");
					// For example, "a,b,X" splits into three parts, and "X" is mapped. A null
					// response, or one with fewer than three fields, is ignored.
					String[] responseArray=response!=null?response.split(","):null;
					if(countDownTimer!=null&&responseArray!=null&&responseArray.length>2){
						Message msg=new Message();
						
						System.err.println("responseArray[2]:"+responseArray[2]);
						
						msg.what=myApp.getPlainResponse(responseArray[2]);
						System.err.println("msg.what:"+msg.what);
						
						// The countdown is stopped before the code is handled, so a late timeout
						// cannot also finish the activity.
						countDownTimer.cancel();
						// The Handler was built on the main thread in onCreate, so handleMessage
						// runs there later, not inside onReceive.
						handler.sendMessage(msg);
					}
				}else if(intent.getAction().equals("com.elratia.android.taxi.passenger.action.driver_is_busy")){
					myApp.setAppStatus(1);
					// This finishes without setResult, so the caller gets Activity's default
					// canceled result.
					myApp.displayAlertDialog("");
					finish();
				}
			}
		};
	}
	
	
	private void startCountDown(){
		// 120000 ms with one-second ticks. For example, 119500 ms left shows "119".
		countDownTimer=new CountDownTimer(120000,1000){
			@Override
			public void onTick(long millisUntilFinished) {
				tvCountDown.setText(millisUntilFinished/1000+"");
			}
			@Override
			public void onFinish() {
				
				myApp.setAppStatus(1);
				// Result 3 tells the caller the wait timed out.
				ActivityConfirmingCar.this.setResult(3);
				finish();
			}
			
		};
		countDownTimer.start();
	}
	
	public Handler getHandler(){
		return handler;
	}
	
	@Override
	public boolean handleMessage(Message msg){
		// Codes: 1 means refused (result 1), 2 means accepted (status 3, tracking service, result
		// 2), 4 means upload error (result 4). Code 5 only sets result 5 and keeps waiting, 7001
		// only shows a toast, and any other code is ignored.
		switch(msg.what){
		case 1:
			myApp.setAppStatus(1);
			System.err.println("DRIVER_REFUSED");
			setResult(1);
			finish();
			break;
		case 2:
			// Cancelling here too stops the countdown whichever sender posted code 2.
			countDownTimer.cancel();
			myApp.setAppStatus(3);
			// 启动服务，检测司机是否已到达上车地点
			myApp.startServiceDriverComeTimeLong();
			System.err.println("DRIVER_ACCEPT");
			setResult(2);
			finish();
			break;
		case 4:
			myApp.setAppStatus(1);
			System.err.println("NEW_ORDER_UPLOAD_ERROR");
			setResult(4);
			finish();
			break;
		case 5:
			System.err.println("NEW_ORDER_UPLOAD_SUC");
			setResult(5);
			break;
		case 7001:
			myApp.displayToast("");
			break;
		}
		// Returning false lets the Handler also run its own handleMessage after this callback.
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(keyCode==KeyEvent.KEYCODE_BACK){
			intBackCount++;
			// The first press only warns; the second press in a row cancels. The method returns
			// true for every key, so back never finishes the activity by default.
			if(intBackCount<=1){
				myApp.displayToast(getResources().getString(R.string.back_again_to_cancel));
			}
			else{
				cancelOrder();
			}
		}
		else{
			intBackCount=0;
		}
		return true;
	}
	
	/**
	 * The activity finishes without setting a result, and the cancellation is left to
	 * ActivityCancelOrder.
	 */
	private void cancelOrder(){
		myApp.setAppStatus(1);
		
		Intent i=new Intent(this,ActivityCancelOrder.class);
		startActivity(i);
		
		finish();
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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// A touch between two back presses means they no longer count as a double press.
		intBackCount=0;
		return true;
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		// Both calls assume onCreate finished, because the wake lock and the receiver are only
		// created there.
		wakeLock.release();
		unregisterReceiver(receiver);
		
		if(countDownTimer!=null){
			countDownTimer.cancel();
		}
	}
	
	private void registerReceiver(){
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.elratia.android.taxi.passenger.action.driver_is_busy");
		filter.addAction("com.elratia.android.taxi.passenger.action.response_for_new_order");
		// Broadcasts for both actions are delivered to onReceive on the main thread until
		// onDestroy unregisters the receiver.
		registerReceiver(receiver,filter);
	}
	
	@Override
    protected void onPause()
    {
    	super.onPause();
    }
	
	@Override
	public void onResume(){
	    super.onResume();
	}
}
