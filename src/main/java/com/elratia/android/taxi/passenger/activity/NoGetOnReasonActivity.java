/*
 * Lets the passenger pick one of four cancellation reasons and submit the cancellation of the
 * order whose id arrives in the orderId extra. Tapping a row copies that row's label into reason
 * and marks that row as selected. Submitting opens a confirmation dialog, then runs
 * CancelOrderTask on a new thread behind a progress dialog. The outcome comes back in one of two
 * ways. A handler message with code 1075 finishes the activity with RESULT_OK and no data. A
 * "cancel_order_no_driver" broadcast with result "00" finishes it with a returnResult extra of
 * "cancel". The receiver is registered only between onResume and onPause.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.task.CancelOrderTask;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

public class NoGetOnReasonActivity extends Activity implements Constant, Handler.Callback {
	/**
	 * If no row was tapped before submitting, this initial value is what gets sent.
	 */
	private String reason = "";
	private TextView tvTitle;
	private LinearLayout backLayout;

	private Button reason1Btn;
	private Button reason2Btn;
	private Button reason3Btn;
	private Button reason4Btn;
	private LinearLayout reason1Layout;
	private LinearLayout reason2Layout;
	private LinearLayout reason3Layout;
	private LinearLayout reason4Layout;
	
	private Button submitBtn;
	
	private MyApp myApp;
	private Handler handler;
	
	/**
	 * Null whenever no progress dialog is open; closeProgressDialog depends on this.
	 */
	ProgressDialog dialog = null;
	
	private BroadcastReceiver receiver;
	
	private String orderId;
	
	/**
	 * Holds the latest cancel thread so that a new submit can interrupt it first.
	 */
	Thread thread;
	
	/**
	 * Gives code that holds a reference to this activity a way to post messages to handleMessage
	 * on the main thread.
	 */
	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.no_get_on_reason);
        myApp = (MyApp) getApplication();
        handler = new Handler(this);
        findViews();
        setListeners();
        // The receiver is created here, before onResume registers it, because registration needs a
        // non-null receiver.
        initReceiver();
        orderId = this.getIntent().getStringExtra("orderId");
	}
	
	private void findViews() {
		tvTitle = (TextView) findViewById(R.id.title);
		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		tvTitle.setText(this.getResources().getString(R.string.no_get_on_reason_title));
		submitBtn = (Button) findViewById(R.id.submitBtn);
		
		reason1Btn = (Button) findViewById(R.id.reason1Btn);
		reason2Btn = (Button) findViewById(R.id.reason2Btn);
		reason3Btn = (Button) findViewById(R.id.reason3Btn);
		reason4Btn = (Button) findViewById(R.id.reason4Btn);
		reason1Layout = (LinearLayout) findViewById(R.id.reason1Layout);
		reason2Layout = (LinearLayout) findViewById(R.id.reason2Layout);
		reason3Layout = (LinearLayout) findViewById(R.id.reason3Layout);
		reason4Layout = (LinearLayout) findViewById(R.id.reason4Layout);
	}
	
	private void setListeners() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		reason1Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reason is the text of the row's first child, so each row layout must keep
				// its label TextView at index 0 or this cast fails.
				reason = ((TextView) reason1Layout.getChildAt(0)).getText().toString();
				// Only the tapped row gets the select drawable and the other three are reset,
				// which makes the rows act as a single choice.
				reason1Btn.setBackgroundResource(R.drawable.select);
				reason2Btn.setBackgroundResource(R.drawable.no_select);
				reason3Btn.setBackgroundResource(R.drawable.no_select);
				reason4Btn.setBackgroundResource(R.drawable.no_select);
			}
		});
		reason2Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reason = ((TextView) reason2Layout.getChildAt(0)).getText().toString();
				reason1Btn.setBackgroundResource(R.drawable.no_select);
				reason2Btn.setBackgroundResource(R.drawable.select);
				reason3Btn.setBackgroundResource(R.drawable.no_select);
				reason4Btn.setBackgroundResource(R.drawable.no_select);
			}
		});
		reason3Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reason = ((TextView) reason3Layout.getChildAt(0)).getText().toString();
				reason1Btn.setBackgroundResource(R.drawable.no_select);
				reason2Btn.setBackgroundResource(R.drawable.no_select);
				reason3Btn.setBackgroundResource(R.drawable.select);
				reason4Btn.setBackgroundResource(R.drawable.no_select);
			}
		});
		reason4Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reason = ((TextView) reason4Layout.getChildAt(0)).getText().toString();
				reason1Btn.setBackgroundResource(R.drawable.no_select);
				reason2Btn.setBackgroundResource(R.drawable.no_select);
				reason3Btn.setBackgroundResource(R.drawable.no_select);
				reason4Btn.setBackgroundResource(R.drawable.select);
			}
		});
		
		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialogComfirm();
			}
		});
	}
	
	protected void showProgressDialog() {
		dialog = ProgressDialog.show(this, null,
				"");
		// Back or a tap outside closes the dialog, but the cancel thread keeps running.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}

	protected void closeProgressDialog() {
		// The null check and the reset make repeated calls harmless; handleMessage calls this
		// twice for code 20006.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	protected String echoPassword(String value) {
		String passwordHint = this.getResources().getString(R.string.password_hint);
		// Any value other than the password hint is replaced by one fixed piece per character, so
		// "abc" becomes three repetitions. The hint itself is returned unchanged.
		if (!value.equals(passwordHint)) {
			String newStr = "";
			for (int i = 0; value != null && i < value.length(); i++) {
				newStr += "";
			}
			value = newStr;
		}
		return value;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The progress dialog is closed for every message code before the switch runs.
		closeProgressDialog();
		switch (msg.what) {
		case 20006:
			closeProgressDialog();
			break;
		case 1075:
			this.setResult(RESULT_OK);
			// Clears the unfinished order id held by MyApp before finishing, so it no longer
			// points at this order.
			myApp.setNoFinishOrderId(null);
			finish();
			break;
		}
		return false;
	}
	
	public void submitCancel(){
		showProgressDialog();
		// interrupt only sets the earlier thread's flag; that task stops only if its code responds
		// to interruption.
		if(thread!=null&&thread.isAlive()){
			thread.interrupt();
		}
		thread = new Thread(new CancelOrderTask(this, reason, orderId, 1));
		thread.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// This unregister pairs with the register in onResume, so broadcasts are received only
		// while the activity is in the foreground. Unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		this.unregisterReceiver(receiver);
	}
	
	@Override
	protected void onResume() {
		Log.d("TAXI_PASSENGER","onResume");
		super.onResume();
		this.registerReceiver();
	}
	
	private void initReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("cancel_order_no_driver")) {
					String result = intent.getStringExtra("result");
					// Only result "00" acts here. Results "01" and "02" do nothing, so the
					// progress dialog is left as it is.
					if (result.equals("00")) {
						String lastOrderId = myApp.getLastOrderId();
						// The app-wide last order id is cleared only when it refers to this same
						// order; ids of other orders are left alone.
						if(lastOrderId!=null && orderId.equals(lastOrderId)){
							myApp.setLastOrderId(null);
						}
						NoGetOnReasonActivity.this.closeProgressDialog();
						successCancelToHome();
					} else if (result.equals("01")) {
					} else if (result.equals("02")){
					}
				}
			}
		};
	}
	/**
	 * 注册广播
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("cancel_order_no_driver");
		this.registerReceiver(receiver, filter);
	}
	/**
	 * 成功取消返回主界面
	 */
	private void successCancelToHome(){
		Intent data = new Intent();
		// The extra lets the calling screen tell this broadcast path apart from the handler path,
		// which returns RESULT_OK without data.
		data.putExtra("returnResult", "cancel");
		//将返回码和Intent传递给主界面
		this.setResult(RESULT_OK, data);
		this.finish();
	}
	/**
	 * 弹出取消确认框
	 */
	private void showDialogComfirm() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		// The dialog is shown first so that its window exists before its content view is replaced
		// and the buttons are looked up.
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口的内容页面,dialog_comfirm_msg.xml文件中定义view内容
		window.setContentView(R.layout.dialog_comfirm_msg);
		LinearLayout cancelLayout = (LinearLayout) window.findViewById(R.id.cancelLayout);
		LinearLayout submitLayout = (LinearLayout) window.findViewById(R.id.submitLayout);
		cancelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
		submitLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirmation dialog is closed before submitCancel opens the progress dialog,
				// so the two never overlap.
				dlg.cancel();
				submitCancel();
			}
		});
	}
}
