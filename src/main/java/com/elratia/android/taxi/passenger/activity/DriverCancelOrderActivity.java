/*
 * Shows a taxi order that the driver cancelled and lets the passenger leave, file a complaint or
 * call the driver. The order comes from the "order" serializable extra, and its start and end
 * address, a time and the cancel reason fill the views. findView must run before setListen: the
 * listeners attach to views that findView looks up, and they read the order field that findView
 * sets. Back, cancel and a complaint that returns RESULT_OK all close this screen with RESULT_OK,
 * so the caller sees one result for all three. Calling asks for confirmation in a custom dialog
 * before a call intent is started.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Driver;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

//司机取消订单
public class DriverCancelOrderActivity extends Activity implements Constant {
	
	private MyApp myApp;
	private TextView tvReserveTime;
	private TextView tvStartAddr;    // 起点地址
	private TextView tvEndAddr;      // 终点地址
	private LinearLayout backLayout;
	private TextView tvTitle;		//页面标题
	private Button cancelBtn;      //取消
	private Button complaintBtn;     //投诉订单
	private Button callBtn; //拨打司机电话
	private TextView reasonTv; //取消原因
	//上一页传入的订单
	private TaxiOrder order;
	private Driver driver;
	//结束当前Activity的返回标识
	private final int SUCCESS_COMPLAINT =1;
	
	public void setDriver(Driver aDriver){
		this.driver= aDriver;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_cancel_order);
		myApp = (MyApp) getApplication();
		findView();
		setListen();
	}

	public void findView() {
		tvTitle = (TextView)findViewById(R.id.title);
		backLayout = (LinearLayout)findViewById(R.id.backLayout);
		tvTitle.setText("司机取消订单");
		
		cancelBtn = (Button)findViewById(R.id.cancelBtn);
		complaintBtn = (Button)findViewById(R.id.complaintBtn);
		callBtn = (Button)findViewById(R.id.callBtn);
		
		tvStartAddr = (TextView)findViewById(R.id.tv_start_addr);
		tvEndAddr = (TextView)findViewById(R.id.tv_end_addr);
		tvReserveTime = (TextView)findViewById(R.id.tv_reserve_time);
		reasonTv = (TextView)findViewById(R.id.reasonTv);
		
		// If the "order" extra is absent, order stays null and every text view keeps its layout
		// default.
		if(getIntent()!=null){
			order = (TaxiOrder)getIntent().getSerializableExtra("order");
			Log.e("ORDER","order =="+getIntent().getSerializableExtra("order"));
		}
		
		if(order != null){
			tvStartAddr.setText(order.getStartAddr());
			tvEndAddr.setText(order.getEndAddr());
			String orderType = order.getType();
			Log.e("订单类型","order.getType() =="+order.getType());
			//预约或即时时间显示
			if("r".equals(orderType)){
				tvReserveTime.setText(order.getUseTime());
				Log.e("显示时间类型","order.getUseTime() =="+order.getUseTime());
			}else{
				tvReserveTime.setText(order.getCreateTimeStr());
				Log.e("显示时间类型","order.getCreateTimeStr() =="+order.getCreateTimeStr());
				reasonTv.setText(order.getDriverCancelReason());
			}
		}
	}

	public void setListen() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		
		complaintBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(DriverCancelOrderActivity.this,
						PassengerComplaint.class);
				i.putExtra("order", order);
				// Started for a result so that a successful complaint also closes this screen
				// through onActivityResult.
				startActivityForResult(i, SUCCESS_COMPLAINT);
			}
		});
		
		callBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("司机","order.getDriver() ="+order.getDriver());
				Log.e("司机手机号码","order.getDriver().getTel() ="+order.getDriver().getTel());
				// The number is read from the order's driver, not from the driver field set by
				// setDriver.
				callDriver(order.getDriver().getTel());
			}
		});
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Any other request or result code, such as backing out of the complaint screen, leaves
		// this screen open.
		if(requestCode == SUCCESS_COMPLAINT && resultCode == RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
	}
	//拨打司机电话确认对话框
	public void callDriver(final String tel) {
		final android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(this).create();
		// The dialog is shown before its window content is set, so the custom layout replaces the
		// standard alert layout instead of being overwritten when the dialog builds itself.
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口的内容页面,dialog_comfirm_msg.xml文件中定义view内容
		window.setContentView(R.layout.dialog_comfirm_msg);
		
		final TextView messageTv = (TextView)window.findViewById(R.id.messageTv);
		messageTv.setText("拨打司机电话"+tel+"?");
		
		LinearLayout cancelLayout = (LinearLayout)window.findViewById(R.id.cancelLayout);
		LinearLayout submitLayout = (LinearLayout)window.findViewById(R.id.submitLayout);
		
		cancelLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel only closes the dialog; no call is made.
				dlg.cancel();
			}
		});
		
		submitLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.cancel();
				
				// ACTION_CALL dials at once without the system dialer's confirmation and needs the
				// CALL_PHONE permission, which is why the dialog asks first.
				Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+tel));
		        startActivity(intent);
			}
		});
	}
}
