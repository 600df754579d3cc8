/*
 * Lets the user change the price and tip of the current taxi order held by MyApp, then sends the
 * change. onCreate fills the fields from that order, then wires the listeners. A tap on update
 * checks the price before updateOrder shows a progress dialog and starts UpdatePriceOrderTask on a
 * new thread. That task gets the activity, the price text and the shared tip field. handleMessage,
 * run by the handler made in onCreate and returned by getHandler, closes the dialog and finishes
 * with RESULT_OK on code 4001.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.custom_views.ClearEditText;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.task.UpdatePriceOrderTask;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

/**
 * 更新订单
 */
public class OrderUpdatePriceActivity extends Activity implements Constant,Callback {

	private ClearEditText otherPriceEdit;
	private ClearEditText priceEdit;
	private Button price3Btn,price5Btn;
	private MyApp myApp;
	private Handler handler;
	ProgressDialog dialog = null;
	InputMethodManager manager;
	/**
	 * Sent as the tip when the user picks none: the order's tip, or "0" if it has none.
	 */
	private String tip="0";
	/**
	 * myApp must be set before findView, because findView reads the current order from it. The
	 * handler must exist before any update can start.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_update_price);
		myApp = (MyApp)getApplication();
		handler = new Handler(this);
		findView();
		setListen();
		manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}
	
	/**
	 * The handler was built on the main thread with this activity as its Callback, so messages
	 * sent to it run handleMessage on that thread.
	 */
	public Handler getHandler() {
		return handler;
	}
	

	/**
	 * Activity.onTouchEvent only sees touches that no view consumed, so a press on empty space
	 * hides the soft keyboard for whatever view has focus.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {                 //获取当前的触屏动作
	        if (getCurrentFocus() != null) {
	            if (getCurrentFocus().getWindowToken() != null) {
	                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	            }
	        }
	    }
	    return super.onTouchEvent(event);
		
	}
	public void findView(){
		price3Btn = (Button)findViewById(R.id.price3Btn);
		price5Btn = (Button)findViewById(R.id.price5Btn);
		priceEdit = (ClearEditText)findViewById(R.id.priceEdit);
		otherPriceEdit = (ClearEditText)findViewById(R.id.otherPriceEdit);
		TaxiOrder order = myApp.getCurTaxiOrder();		
		priceEdit.setText(order.getPrice()+"");
		String orderTip = order.getTip();
		if(!TextUtils.isEmpty(orderTip)){
			tip=orderTip;
			if(orderTip.equals("3")){
				price3Btn.setBackgroundResource(R.drawable.green_btn_style);
				price3Btn.setTextColor(getResources().getColor(R.color.normal));
			}else if(orderTip.equals("5")){
				price5Btn.setBackgroundResource(R.drawable.green_btn_style);
				price5Btn.setTextColor(getResources().getColor(R.color.normal));
			}else{
				otherPriceEdit.setText(orderTip);
			}
		}
		
		
	}
	public void setListen(){
		
		// Cancelling sets no result, so the caller sees RESULT_CANCELED.
		findViewById(R.id.cancelLayout).setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View v) {			
    			finish();
    		}
    	});
		// Checks run in order: an empty price, then the money format, then the order's count
		// price. With a count price of 25.0, entering 20 shows a toast and sends nothing, while 25
		// passes because only a strictly lower value is refused.
		findViewById(R.id.updateLayout).setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View v) {			
    			if(TextUtils.isEmpty(priceEdit.getText()))   			
    				myApp.displayToast("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");   			
    			else{
    				String price = priceEdit.getText().toString();
    				if(!CommMethod.isMoney(price)){
    					myApp.displayToast("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
    				}else{
    					double inputPriceDouble = Double.parseDouble(price);
    					TaxiOrder order = myApp.getCurTaxiOrder();
    					if(inputPriceDouble<order.getCountPrice()){
    						myApp.displayToast("\ufffd\ufffd\ufffd\u00f1\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u012c\ufffd\u03f7\ufffd\ufffd\ufffd"+CommMethod.convertMoneyString(order.getCountPrice(), null)+"\u052a");
    					}else{ 
						updateOrder();
    					}
    				}
    			}
    		}
    	});
		otherPriceEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit, including clearing the field, overwrites tip with the field's text.
				// That makes the custom field win over an earlier button pick.
				tip = otherPriceEdit.getText().toString();
			}
		});
		// Text in the custom field is left as it is, so typing there again afterwards replaces
		// this choice.
		price3Btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tip = "3";
				price3Btn.setBackgroundResource(R.drawable.green_btn_style);
				price3Btn.setTextColor(getResources().getColor(R.color.normal));
				price5Btn.setBackgroundResource(R.drawable.wallet_btn_bg);
				price5Btn.setTextColor(getResources().getColor(R.color.gray_color));
			}
		});
		price5Btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tip = "5";
				price3Btn.setBackgroundResource(R.drawable.wallet_btn_bg);
				price3Btn.setTextColor(getResources().getColor(R.color.gray_color));
				price5Btn.setBackgroundResource(R.drawable.green_btn_style);
				price5Btn.setTextColor(getResources().getColor(R.color.normal));
			}
		});
		// Focus gained or lost grays both buttons but leaves tip unchanged, so a "3" stays
		// selected until the field is actually edited.
		otherPriceEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
					price3Btn.setBackgroundResource(R.drawable.wallet_btn_bg);
					price3Btn.setTextColor(getResources().getColor(R.color.gray_color));
					price5Btn.setBackgroundResource(R.drawable.wallet_btn_bg);
					price5Btn.setTextColor(getResources().getColor(R.color.gray_color));
			}
		});
	}
	@Override
	public boolean handleMessage(Message msg) {
		// The dialog is closed before the switch, so it closes for every message code. For 4003
		// and 20010 the screen stays open so the user can retry. Other codes only close the
		// dialog. Returning false lets the Handler's own handleMessage run as well.
		this.closeProgressDialog();
		switch (msg.what) {    
			case 4001:
				this.setResult(RESULT_OK);
	        	finish();
				break;
			case 4003:
				myApp.displayToast("\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\u0721\ufffd");
				break;
			case 20010:
				myApp.displayToast("\ufffd\ufffd\u00bc\u02a7\ufffd\u0721\ufffd");
				break;
				
		}
		return false;
	}
	
	
	/**
	 * 进度条
	 */
	protected void showProgressDialog() {
		dialog = ProgressDialog.show(this,
                null,"\ufffd\ufffd\ufffd\u06b7\ufffd\ufffd\u0363\ufffd\ufffd\ufffd\ufffd\u053a\ufffd");
		// A cancel by the user only dismisses the dialog, and the update thread keeps running.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		// After 10000 ms the dialog is closed even if no reply has arrived.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				System.out.println("10\ufffd\ufffd\u00fb\ufffd\u043b\u0638\ufffd\ufffd\ufffd\ufffd\u0631\ufffdloading");
				closeProgressDialog();
			}
		}, 10000);
	}
	
	/**
	 * 关闭进度条
	 */
	protected void closeProgressDialog() {
		// Nulling dialog makes any further call a no-op until the next showProgressDialog.
		if (null != dialog) {
			dialog.dismiss();
			dialog = null;
		}
	}  
	Thread thread;
	public void updateOrder(){
		showProgressDialog();
		// interrupt only asks the earlier update thread to stop, and a new thread is started
		// either way.
		if(thread!=null&&thread.isAlive()){
			thread.interrupt();
		}
		String price = priceEdit.getText().toString();
		// Price and tip are read at tap time; tip holds whichever of the 3/5 buttons or the custom
		// field was used last, or the order's tip if none was.
		thread = new Thread(new UpdatePriceOrderTask(this, price, this.tip,1));
		thread.start();
	}
}
