/*
 * Runs the screen a passenger waits on after placing a taxi order, and switches between the
 * waiting, no-driver, cancelling and driver-found panels. A one-second TimerTask counts the wait
 * on the UI thread and shows the no-driver panel when the count reaches LIMIT_COUNT. A
 * BroadcastReceiver registered in onCreate handles driver responses, cancel results and upload
 * confirmations. Orders and cancellations go out through RenrenSocket on the socket held by the
 * location service's ThreadManager. Most exits cancel the timer and finish with RESULT_OK and a
 * "returnResult" extra; handleMessage finishes with the message code itself as the result.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ant.liao.GifView;
import com.elratia.android.socket.RenrenSocket;
import com.elratia.android.socket.ThreadManager;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Driver;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.service.ServiceBdLocation;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class AppointCallOrderActivity extends Activity implements Constant,Handler.Callback{

	private GifView cancelWaitGif, waitGif,loadingGif;

	private LinearLayout backLayout,retryOrderLayout,cancelNoDriverLayout;
	private MyApp myApp;
	private BroadcastReceiver receiver;
	private TextView tvTitle,timeWait,cancelText,comingHint,driverNameText,distanctText,distanctUnit,carNumText;
	/**
	 * Once cancelled, a java.util.Timer accepts no new tasks, so each timer.cancel() below ends
	 * the counting for this activity instance.
	 */
	Timer timer=new Timer();
	/**
	 * Gates the tick: while false the timer keeps firing but the counter neither advances nor
	 * triggers the no-driver switch.
	 */
	boolean isRunning=false;
	/**
	 * Seconds waited, shown in timeWait; reset to 1 whenever an order is (re)submitted or
	 * confirmed as uploaded.
	 */
	private int timeFirst=0;
	/**
	 * 无车应答，超时时间设定为5分钟  
	 */
	private int LIMIT_COUNT=300;
	ProgressDialog dialog = null;
	private LinearLayout cancelPointCarLayout,waitLayout,cancelLayout,	
			cancelOrderLayout,driverResponseLayout,noDriverResponseLayout;
	private Handler handler;
	private MediaPlayer mp;
	Thread thread;
	Vibrator vibrator=null;
	Driver	car;
	TextView carAddressTv,carStatusTv,distinceTv,carCodeTv;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appoint_call_order);

		myApp = (MyApp) this.getApplication();
		handler=new Handler(this);
		findView();
		setListen();
		
		
		// The first tick comes one second after scheduling, so setting isRunning on the next line
		// still happens before any tick reads it.
		timer.schedule(task, 1000, 1000);
		isRunning=true;
		System.out.println("-----AppointCallOrder-----onCreate");
		 vibrator =(Vibrator) this.getSystemService(VIBRATOR_SERVICE);
		// A driver response can arrive before this screen exists, so the app object keeps it; "0"
		// means no driver, and any other non-empty value is handled as a driver found.
		String receiveDriverResponse=myApp.getReceiveDriverResponse();
		if(receiveDriverResponse!=null&&receiveDriverResponse.length()>0){
			System.out.println("-----receiveDriverResponse-----"+receiveDriverResponse);
			if(receiveDriverResponse.equals("0")){
				noDriverResponse();
			}else{
				
				driverResponse();
			}
		}else{
			System.out.println("-----receiveDriverResponse-----null");
		}
		
		// The receiver is built and registered only after the views are bound, so its handlers
		// never touch null fields; onDestroy unregisters it.
		initReceiver();
		registerReceiver();
	}


	public void findView() {
		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText("");
		backLayout = (LinearLayout) findViewById(R.id.backLayout);

		TextView tv = (TextView) findViewById(R.id.noticeTv);
		timeWait=(TextView) findViewById(R.id.timeWait);
		cancelPointCarLayout=(LinearLayout) findViewById(R.id.cancelPointCarLayout);
		waitLayout=(LinearLayout) findViewById(R.id.waitLayout);
		cancelLayout=(LinearLayout) findViewById(R.id.cancelLayout);
		cancelText=(TextView) findViewById(R.id.cancelText);
		driverNameText=(TextView) findViewById(R.id.driverNameText);
		distanctText=(TextView) findViewById(R.id.distanctText);
		distanctUnit=(TextView) findViewById(R.id.distanctUnit);
		carNumText=(TextView) findViewById(R.id.carNumText);
		cancelOrderLayout=(LinearLayout) findViewById(R.id.cancelOrderLayout);
		driverResponseLayout=(LinearLayout) findViewById(R.id.driverResponseLayout);
		noDriverResponseLayout=(LinearLayout) findViewById(R.id.noDriverResponseLayout);
		retryOrderLayout=(LinearLayout) findViewById(R.id.retryOrderLayout);
		cancelNoDriverLayout=(LinearLayout) findViewById(R.id.cancelNoDriverLayout);
		comingHint=(TextView) findViewById(R.id.comingHint);
		loadingGif=(GifView) findViewById(R.id.loadingGif);
		loadingGif.setGifImage(R.drawable.loading);
		loadingGif.setVisibility(View.VISIBLE);
		waitGif = (GifView) findViewById(R.id.waitGif);
		waitGif.setGifImage(R.drawable.shenglue);
		
		cancelWaitGif=(GifView) findViewById(R.id.cancelWaitGif);
		cancelWaitGif.setGifImage(R.drawable.shenglue);
		
	}

	/**
	 * The back button and both cancel panels share the same flow: refuse with a toast when
	 * offline, otherwise ask for confirmation before cancelling.
	 */
	public void setListen() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!myApp.isNetworkAvailable()) {
					myApp.displayToast(getResources().getString(
							R.string.no_network));
					return;
				}

				confirmCancelDialog();

			}

		});

		cancelPointCarLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!myApp.isNetworkAvailable()) {
					myApp.displayToast(getResources().getString(
							R.string.no_network));
					return;
				}

				confirmCancelDialog();

			}

		});

		cancelOrderLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!myApp.isNetworkAvailable()) {
					myApp.displayToast(getResources().getString(
							R.string.no_network));

					return;
				}

				confirmCancelDialog();

			}

		});
		
		// Cancelling from the no-driver panel skips both the network check and the confirmation
		// dialog and sends the cancel at once.
		cancelNoDriverLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	
				timer.cancel();
			TaxiOrder taxiOrder=	myApp.getCurTaxiOrder();
			if(taxiOrder.getBookDate()!=null){
				cancelText.setText("");
			}
			else{
				cancelText.setText("");
			}	
				noDriverResponseLayout.setVisibility(View.GONE);
				waitLayout.setVisibility(View.GONE);
				cancelLayout.setVisibility(View.VISIBLE);
				submitCancel();
			}

		});
		
		// Retry resubmits the same current order, which restarts the counter and returns to the
		// waiting panel.
		retryOrderLayout .setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!myApp.isNetworkAvailable()){
					myApp.displayToast(getResources().getString(R.string.no_network));
					return;
				}
				
				submitOrder(myApp.getCurTaxiOrder());
				
			}
		});

	}
     /**
      * Derives the order type from the order: "00" by default, "01" when a book date is set, and
      * "02" when a car number is present, which overrides "01"; a booked order with a car number
      * is sent as "02".
      */
     public  void submitOrder(TaxiOrder taxiOrder){
    System.out.println("------submitOrder-----");
	
		ThreadManager threadManager =  ServiceBdLocation.getSocketThreadManager();
		Passenger passenger=myApp.getCurPassenger();
		String orderType="00";
		if(taxiOrder.getBookDate()!=null){
			orderType="01";
		}
		if(!CommMethod.isEmpty(taxiOrder.getCarNum())){
			orderType="02";
		}
		// With no ThreadManager nothing is sent and no message is shown; with no socket only a
		// toast appears and the panels stay as they were.
		if(threadManager!=null){
			Socket socket=threadManager.getSocket();
			if(socket!=null){
	
				RenrenSocket.uploadOrder(socket, taxiOrder, passenger, orderType, myApp);
				// The counter restarts at 1 rather than 0 because the upload itself counts as the
				// first second.
				timeFirst=1;
				timeWait.setText(timeFirst+"");
				isRunning=true;
				noDriverResponseLayout.setVisibility(View.GONE);
				waitLayout.setVisibility(View.VISIBLE);
				cancelLayout.setVisibility(View.GONE);

			}else{
				myApp.displayToast("");
			
		}
		}
     }
     /**
      * Returns the handler created in onCreate on the main thread, so messages sent to it run
      * handleMessage on the UI thread.
      */
     public  Handler getHandler() {
 		return handler;
 	}
	@Override
	public boolean handleMessage(Message msg) {
		
		switch (msg.what) {
		
		case 701:
			this.setResult(701);
			this.finish();
			break;
		case 702:
			this.setResult(702);			
			this.finish();
			break;
		case 703:
			this.setResult(703);	
			this.finish();
			break;
		case 705:
			this.setResult(705);		
			this.finish();
			break;
		case 706:
			this.setResult(706);		
			this.finish();
			break;
		case 707:
			this.setResult(707);	
			this.finish();
			break;

		default:
			break;
		}
		return false;
	}
	
	
	/**
	 * Stops the timer and unregisters the receiver registered in onCreate, so neither outlives the
	 * activity.
	 */
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
		unregisterReceiver(receiver);
	}
	protected void onPause() {
		Log.d("TAXI_PASSENGER", "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d("TAXI_PASSENGER", "AppointCallOrderActivity onResume");
		super.onResume();
		
		// If the current order already has a driver when the screen comes back, it is closed
		// through successCancelToHome, which reports "cancel".
		TaxiOrder curOrder=myApp.getCurTaxiOrder();
		Log.d("TAXI_PASSENGER", "AppointCallOrderActivity onResume curOrder.getDriver():"+curOrder.getDriver());
		if(curOrder.getDriver()!=null){
			successCancelToHome();
		}
	}
	
	/**
	 * Handles three actions: a driver response result, a cancel result, and confirmation that the
	 * order upload succeeded.
	 */
	private void initReceiver(){
		receiver=new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				String action=intent.getAction();
				
				if(action.equals("reveive_driver_resopnse_success")){
					String result=intent.getStringExtra("result");
					System.out.println("\u02fe\ufffd\ufffd\u04f5\ufffd\ufffd\ufffd\ufffdresult====:"+result);
						if(result.equals("no_driver_response")){
					 noDriverResponse();
					}else if(result.equals("driver_response")){
				 driverResponse();	  
					}
				}else if(action.equals("cancel_order_no_driver")){
					String result=intent.getStringExtra("result");
				    if(result.equals("00")){
				    	successCancelToHome();
				    }else if(result.equals("01")){
				    	myApp.displayToast("");
				    }else if(result.equals("02")){
				    	myApp.displayToast("");
				    }
					
				}else if(action.equals("upload_order_success")){
					System.out.println("----appontCallOrder-----");
					closeProgressDialog();
					timeFirst=1;
					isRunning=true;
					waitLayout.setVisibility(View.VISIBLE);
					noDriverResponseLayout.setVisibility(View.GONE);
				}
			}
			
		};
		
	}
	/**
	 * Reports RESULT_OK with returnResult "cancel" to the caller; stopping the timer first keeps a
	 * tick from touching views after finish.
	 */
	private void successCancelToHome() {
		System.out.println("successCancelToHome=====");
		timer.cancel();
		Intent returnIntent=new Intent();
		returnIntent.putExtra("returnResult", "cancel");
		setResult(Activity.RESULT_OK,returnIntent);
		finish();
	}
	/**
	 * Same exit as successCancelToHome but reports "driverResponse" so the caller can tell a
	 * matched order from a cancelled one.
	 */
	private void driverResponseToHome() {
		
		timer.cancel();
		Intent returnIntent=new Intent();
		returnIntent.putExtra("returnResult", "driverResponse");
		setResult(Activity.RESULT_OK,returnIntent);
		finish();
		System.out.println("");
		
	}
	
	private void registerReceiver(){
		IntentFilter filter=new IntentFilter();
		filter.addAction("reveive_driver_resopnse_success");
		filter.addAction("cancel_order_no_driver");	
		filter.addAction("upload_order_success");	
		registerReceiver(receiver, filter);
	}
	
	/**
	 * The positive button only closes the dialog and keeps counting; the negative button stops the
	 * timer, shows the cancelling panel and calls submitCancel.
	 */
	private void confirmCancelDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		String cancalMsg="";
		TaxiOrder taxiOrder=myApp.getCurTaxiOrder();
		if(taxiOrder.getBookDate()!=null){
			cancalMsg="";
		}
		else{
			cancalMsg="";
		}
		builder.setMessage(cancalMsg);
		builder.setPositiveButton("继续等待",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						myApp.setDialogVisible(dialog, false);
						dialog.dismiss();
						
					}					
				});

		builder.setNegativeButton("取消叫车",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						myApp.setDialogVisible(dialog, false);
						dialog.dismiss();
						timer.cancel();
						TaxiOrder taxiOrder=	myApp.getCurTaxiOrder();
						if(taxiOrder.getBookDate()!=null){
							cancelText.setText("");
						}
						else{
							cancelText.setText("");
						}	
						waitLayout.setVisibility(View.GONE);
						cancelLayout.setVisibility(View.VISIBLE);
						submitCancel();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	/**
	 * An order without an operation id is closed locally at once; otherwise the cancel is sent and
	 * the screen closes after 30 seconds whether or not a reply comes, though a "00" cancel
	 * broadcast can close it sooner.
	 */
	public void submitCancel(){
		
		ThreadManager threadManager = ServiceBdLocation.getSocketThreadManager(); 
		
		Passenger passenger=myApp.getCurPassenger();
		
		TaxiOrder taxiOrder=myApp.getCurTaxiOrder();
		
		//TODO:reasonCode
		String reason="00";
		//operatorId
		String operateId=taxiOrder.getOperationId();
		if(CommMethod.isEmpty(operateId)){
			successCancelToHome();
		}else{
			RenrenSocket.cancelOrder(threadManager.getSocket(), operateId, passenger, reason,myApp);	
	new Handler().postDelayed(new Runnable(){
		public void run(){
			System.out.println("");
		successCancelToHome();
		}
	}, 30000);
		}
		 
	}
	/**
	 * Runs on the Timer's background thread, so all view updates are posted to the UI thread.
	 */
	TimerTask task = new TimerTask(){
		public void run(){
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if(isRunning){
						timeFirst+=1;
						Log.d("TAXI_PASSENGER","timeFirst=="+timeFirst);
						timeWait.setText(timeFirst+"");
						// Equality suffices because isRunning is cleared in the same step, so the
						// switch fires once: at tick 300 the no-driver panel replaces the waiting
						// panel.
						if(timeFirst==LIMIT_COUNT){
							//TODO:无车应答						
							myApp.displayToast("");
							isRunning=false;							
							loadingGif.setVisibility(View.GONE);
						waitLayout.setVisibility(View.GONE);
						noDriverResponseLayout.setVisibility(View.VISIBLE);
							
						}
					}
					
				}
				
			});
		}
	};
	/**
	 * The dialog closes itself after 10 seconds; closeProgressDialog nulls the field, so a second
	 * close from the upload broadcast is harmless.
	 */
	protected void showProgressDialog() {
		dialog = ProgressDialog.show(AppointCallOrderActivity.this, null, "");
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {


			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				
			}
			
		});

		new Handler().postDelayed(new Runnable() {
			public void run() {
				System.out.println("");
				closeProgressDialog();
			}
		}, 10000);
	}
	
	protected void closeProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

	}
	
	/**
	 * The back key is consumed and only shows a toast; leaving the screen goes through the cancel
	 * buttons or the result paths.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyBack = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
		        Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
    		isKeyBack = true;
		}
		else {
			isKeyBack     = super.onKeyDown(keyCode, event);
		}
		return isKeyBack;
	}
	/**
	 * Creates and starts the sound off the UI thread; the player is released on completion or on
	 * error, whichever comes first.
	 */
	private void playDingDong() {

		new Thread() {
			public void run() {
			MediaPlayer	mp = MediaPlayer.create(AppointCallOrderActivity.this,
						R.raw.order_success);
				mp.start();
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
						

					}


				});
				mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						mp.release();
						return false;
					}

				});
			}
		}.start();
	}
	
	/**
	 * Stops the counter and shows only the no-driver panel, offering retry or cancel.
	 */
	private void noDriverResponse(){
		loadingGif.setVisibility(View.GONE);				
							isRunning=false;	
							waitLayout.setVisibility(View.GONE);	
							cancelLayout.setVisibility(View.GONE);
		                    driverResponseLayout.setVisibility(View.GONE);
		                    noDriverResponseLayout.setVisibility(View.VISIBLE);
	}
	/**
	 * Clears the stored response first so a later onCreate does not replay it.
	 */
	private void driverResponse(){
		loadingGif.setVisibility(View.GONE);
		myApp.setReceiveDriverResponse(null);
		waitLayout.setVisibility(View.GONE);	
		cancelLayout.setVisibility(View.GONE);
		driverResponseLayout.setVisibility(View.VISIBLE);
		noDriverResponseLayout.setVisibility(View.GONE);
		TaxiOrder order=myApp.getCurTaxiOrder();
		Driver driver=order.getDriver();
		// Without a driver on the order the panel is still shown, but with no details and no
		// automatic close.
		if(driver!=null){
			vibrator.vibrate(500);
			if(myApp.getSoundOnOff()){
				playDingDong();							
			}
			if(order.getBookDate()!=null){
				comingHint.setText("");
			}
			else{
				comingHint.setText("");
			}	
			
		driverNameText.setText(driver.getDriverName());
		// Distances above 999 are divided by 1000 and shown in the larger unit, e.g. 1500 shows as
		// 1.5; 850 is shown as 850 in the smaller unit.
		if(driver.getDistance()>999){
			double distanctDouble=driver.getDistance()/1000.0;	
			distanctText.setText(CommMethod.convertMoney1StringCN(distanctDouble));
		distanctUnit.setText("\ufffd\ufffd\ufffd\ufffd");
		}else{
			distanctText.setText(driver.getDistance()+"");
			distanctUnit.setText("\ufffd\ufffd");
		}
		
	carNumText.setText(driver.getCarCode());
		// Leaves the driver details on screen for 3 seconds before returning "driverResponse" to
		// the caller.
		new  Handler().postDelayed(new Runnable(){
			public void run(){
				System.out.println("");
				driverResponseToHome();
			}
		}, 3000);
	}
		
	}
	}
