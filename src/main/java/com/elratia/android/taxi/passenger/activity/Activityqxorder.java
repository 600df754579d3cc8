/*
 * Shows one order, received as the "orderDetail" extra of the launching Intent, and lets the
 * passenger go back, open a complaint screen, call the order's contact number, or toggle whether
 * the order's driver is stored. Storing and un-storing each run a task on a background thread,
 * passing this activity and the tag "Activityqxorder". Replies arrive in handleMessage, the
 * callback of the Handler that getHandler exposes, which closes the progress dialog and then
 * either shows a toast or finishes with RESULT_OK.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Order;
import com.elratia.android.taxi.passenger.task.AbolirDriverStoreTask;
import com.elratia.android.taxi.passenger.task.StoreDriversTask;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

public class Activityqxorder extends Activity implements Handler.Callback,Constant{
	private LinearLayout backLayout,callLayout,canceLayout,collectLayout,complaintLayout,layout12;
	private TextView  name, carNumText,  evaluationAddText, date2,order,costs,feescale,evaluate,suggest;
	private TextView orderDateText,startAddrText,endAddrText,title;
	private Button btn;
	private ProgressDialog dialog = null;
	private MapView mMapView;
	private LinearLayout layoutown;
	private MyApp myApp;
	private ImageView collectImage;
	/**
	 * Bound to this activity as its callback and built in onCreate on the main thread, so messages
	 * are handled on the UI thread.
	 */
	Handler handler;
	/**
	 * Holds the most recently started store or un-store task so a newer request can interrupt it.
	 */
	Thread thread;
    /**
     * Filled in findview from the Intent extras, then shared by every click handler and forwarded
     * to ComplaintActivity.
     */
    private Order  orderDetail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.qxorder);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);
		// Must run before setListeners, because the listeners are attached to views looked up
		// there.
		findview();
		setListeners();
	}
	
	//设置监听
	private void setListeners(){
		complaintLayout.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Activityqxorder.this,ComplaintActivity.class);
				// Forwards the same Order under the key this screen received it with.
				intent.putExtra("orderDetail", orderDetail);
				startActivity(intent);
			}
		});
		
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		callLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The dialog opens only when an order exists and its contact mobile is non-empty
				// by CommMethod.isEmpty; otherwise the tap does nothing.
				if(null != orderDetail && !CommMethod.isEmpty(orderDetail.getContactMobile())){
					callDriver(orderDetail.getContactMobile());
					
				}
			}
		});
		collectLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(null != orderDetail){
					System.out.println("\ufffd\u0572\ufffd \u02fe\ufffd\ufffd driverId:" + orderDetail.getDriversID());
				}
				if(!CommMethod.isEmpty(orderDetail.getDriversID())){
					
					// The stored flag picks the direction: an order whose isStore() is true
					// triggers un-storing, otherwise storing, each with the same driver id.
					if(orderDetail.isStore()){
						abolirDriverStore(orderDetail.getDriversID());
					}
					else{
						storeDrivers(orderDetail.getDriversID());
					}
				}else{
					myApp.displayToast("");
				}
			}
		});
	}
	
	private void findview(){
		title = (TextView) this.findViewById(R.id.title);
		backLayout=(LinearLayout)this.findViewById(R.id.backLayout);
		name = (TextView)this.findViewById(R.id.nameText);
		carNumText = (TextView)this.findViewById(R.id.carNumText);

		orderDateText = (TextView)this.findViewById(R.id.orderDateText);
		startAddrText = (TextView)this.findViewById(R.id.startAddrText);
		endAddrText = (TextView)this.findViewById(R.id.endAddrText);
		evaluationAddText = (TextView)this.findViewById(R.id.evaluationAddText);
		date2 = (TextView)this.findViewById(R.id.textView6);
		order = (TextView)this.findViewById(R.id.textView7);
		costs = (TextView)this.findViewById(R.id.textView8);
		feescale= (TextView)this.findViewById(R.id.textView9);
		evaluate = (TextView)this.findViewById(R.id.textView10);
		suggest = (TextView) this.findViewById(R.id.textView11);
		complaintLayout=(LinearLayout) this.findViewById(R.id.layout11);
		layout12=(LinearLayout) this.findViewById(R.id.layout12);
		btn=(Button) this.findViewById(R.id.btn);
		callLayout = (LinearLayout)this.findViewById(R.id.callLayout);
		collectLayout = (LinearLayout)this.findViewById(R.id.collectLayout);
		collectImage = (ImageView)this.findViewById(R.id.collectImage);
		

		// The extra comes back as a plain Object and is cast, so Order must travel as a
		// Serializable or Parcelable extra.
		orderDetail = (Order) this.getIntent().getExtras().get("orderDetail");
		
			name.setText(orderDetail.getDriverName());
			carNumText.setText(orderDetail.getCarNum());
			orderDateText.setText(orderDetail.getCreateDate());
			startAddrText.setText(orderDetail.getStartAddr());
			endAddrText.setText(orderDetail.getEndAddr());
			
			if(null != orderDetail && null != orderDetail.getCarNum()){
				title.setText(orderDetail.getCarNum());
			}
		
			// The icon reflects the stored flag as it was when the screen opened.
			if(orderDetail.isStore()){
				collectImage.setImageResource(R.drawable.collect_record);
			}
			else{
				collectImage.setImageResource(R.drawable.no_collect_record);
			}
	}
	
	protected void showProgressDialog(){
		dialog = ProgressDialog.show(this, null, 
		"");
		// Cancelable, so the back key dismisses the dialog; the background task keeps running
		// regardless.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}
	
	protected void closeProgressDialog(){
		if(dialog != null){
			dialog.dismiss();
			// Clearing the field lets this and closeWaitDialog be called again without dismissing
			// the same dialog twice.
			dialog = null;
		}
	}
	
	/**
	 * 收藏司机操作
	 * @param driverId
	 */
	public void storeDrivers(String driverId){
		if(!myApp.isNetworkAvailable()){
			myApp.displayToast(getResources().getString(R.string.no_network));
		}else{	
			showProgressDialog();
			// interrupt only sets the old thread's interrupt flag; that task stops early only if
			// it checks the flag.
			if(thread != null){
				if(thread.isAlive()){
					thread.interrupt();
				}
			}
			thread = new Thread(new StoreDriversTask(this,driverId,"Activityqxorder"));
			thread.start();
		}
	}
	
	/**
	 * 取消收藏司机操作
	 * @param driverId
	 */
	public void abolirDriverStore(String driverId){
		if(!myApp.isNetworkAvailable()){
			myApp.displayToast(getResources().getString(R.string.no_network));
		}else{	
			showProgressDialog();
			if(thread != null){
				if(thread.isAlive()){
					thread.interrupt();
				}
			}
			thread = new Thread(new AbolirDriverStoreTask(this,driverId,"Activityqxorder"));
			thread.start();
		}
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	protected void closeWaitDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Codes 41101 and 41103 set RESULT_OK and close the screen; 703, 41102 and 41104 only show
		// a toast and leave it open. Every handled code closes the wait dialog; any other code is
		// ignored.
		switch (msg.what) {
		case 703:
			myApp.displayToast("");
			closeWaitDialog();
			break;
		case 41101:
			closeWaitDialog();
			Intent intentData = new Intent();
			setResult(Activity.RESULT_OK, intentData);
			finish();
			break;
		case 41102:
			closeWaitDialog();
			myApp.displayToast("");
			break;
		case 41103:
			closeWaitDialog();
			Intent i = new Intent();
			setResult(Activity.RESULT_OK, i);
			finish();
			break;
		case 41104:
			closeWaitDialog();
			myApp.displayToast("");
			break;
		}
		// Returning false lets Handler go on to its own handleMessage, which does nothing on a
		// plain Handler.
		return false;
	}
	
	/**
	 * 拨打电话.
	 * 
	 * @param tel
	 *            要拨打的号码
	 */
	public void callDriver(final String tel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("\ufffd\ufffd\ufffd\ufffd" + tel + "\ufffd\ufffd");
		builder.setTitle("");
		builder.setPositiveButton("拨打", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// ACTION_CALL places the call directly without opening the dialer, so this
				// confirmation dialog is the only prompt, and the app needs the CALL_PHONE
				// permission.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
				startActivity(intent);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
