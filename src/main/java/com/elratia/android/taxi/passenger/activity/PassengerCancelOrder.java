/*
 * Lets a passenger act on the order passed in the "order" extra: cancel it after a confirmation
 * dialog, open PassengerComplaint, or call the driver after a second confirmation. Cancelling
 * shows a progress dialog and runs CancelOrderTask on a new thread, given this activity, the
 * reason, the order id and 1. Messages sent to the Handler built in onCreate reach handleMessage
 * on the main thread, which closes the progress dialog and acts on the code. A cancel (code 1075)
 * or a successful complaint both set RESULT_OK, clear the unfinished order id held by MyApp, and
 * close this screen.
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
import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.task.CancelOrderTask;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

/**
 * 取消订单界面
 *
 */
public class PassengerCancelOrder extends Activity implements Constant,Callback {

	private LinearLayout backLayout;
	private TextView tvTitle;
	private Button cancelBtn;
	private Button complaintBtn;
	private Button callBtn;
	
	/**
	 * Passed as the reason argument of CancelOrderTask; nothing in this class assigns it another
	 * value.
	 */
	private String reason = "";
	private TaxiOrder order;
	
	private Handler handler;
	/**
	 * Request code for PassengerComplaint, matched again in onActivityResult.
	 */
	private final int SUCCESS_COMPLAINT = 1;
	
	private MyApp myApp;
	private String orderId;
	
	/**
	 * Gives code that holds this activity a way to send messages that end up in handleMessage.
	 */
	public Handler getHandler() {
		return handler;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passenger_cancel_order);
		myApp = (MyApp) getApplication();
		// Built on the main thread with this activity as its Callback, so every message it
		// delivers runs handleMessage on the UI thread, where dialogs may be touched.
		handler = new Handler(this);
		findViews();
		setListeners();
		// The listeners read order only when clicked, so reading it after setListeners is fine.
		order = (TaxiOrder) getIntent().getSerializableExtra("order");
	}

	private void findViews() {
		tvTitle = (TextView) findViewById(R.id.title);
		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		tvTitle.setText(getResources().getString(R.string.no_get_on_reason_title));
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		complaintBtn = (Button) findViewById(R.id.complaintBtn);
		callBtn = (Button) findViewById(R.id.callBtn);
	}

	private void setListeners() {
		backLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
					showDialogComfirm();
			}
		});
		
		complaintBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PassengerCancelOrder.this, PassengerComplaint.class);
				i.putExtra("order", order);
				// Started for a result so that a successful complaint also closes this screen
				// through onActivityResult.
				startActivityForResult(i, SUCCESS_COMPLAINT);
			}
		});
		
		callBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callDriver(order.getDriver().getTel());
			}
		});
	}

	/**
	 * Only the latest progress dialog is tracked; showing a second one overwrites this reference.
	 */
	ProgressDialog dialog = null;
	protected void showProgressDialog() {
		dialog = ProgressDialog.show(this, null, "");
		dialog.setCancelable(true);
        // Dismissing on cancel leaves the field set, so a later closeProgressDialog dismisses it
        // again and then clears it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}
	
	protected void closeProgressDialog() {
		// The null check and reset make repeat calls do nothing; handleMessage relies on this for
		// code 20006, which closes twice.
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	@SuppressWarnings("static-access")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, or a complaint left without RESULT_OK (for example, by pressing
		// back), leaves this screen open.
		if(requestCode == SUCCESS_COMPLAINT && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			myApp.setNoFinishOrderId(null);
			finish();
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Runs for every message, including codes the switch does not handle.
		closeProgressDialog();
		switch(msg.what) {
		case 1075:
			setResult(RESULT_OK);
			myApp.setNoFinishOrderId(null);
			finish();
			break;
		// 20006 and 4003 both end in the same network toast; the second close here finds the field
		// already null.
		case 20006:
			closeProgressDialog();
			// falls through to the network error toast
		case 4003:
			myApp.displayToast("请检查网络，重新提交！");
			break;
		case 20010:
			myApp.displayToast("请检查网络，重新登录提交！");
			break;
		}
		// Returning false lets the Handler call its own handleMessage as well, which does nothing
		// for a plain Handler.
		return false;
	}
	
	Thread thread;
	public void submitCancel(){
			showProgressDialog();
			// interrupt only asks the old thread to stop; its task keeps running unless it checks
			// the interrupt flag.
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
			thread = new Thread(new CancelOrderTask(this, reason, order.getOrderId(), 1));
			thread.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		Log.d("TAXI_PASSENGER", "onResume");
		super.onResume();
	}
	
	private void showDialogComfirm() {
		// The content layout is set after show(), because the dialog builds its own window content
		// when first shown and would replace an earlier one.
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_comfirm_msg);
		LinearLayout cancelLayout = (LinearLayout) window.findViewById(R.id.cancelLayout);
		LinearLayout submitLayout = (LinearLayout) window.findViewById(R.id.submitLayout);
		cancelLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
		submitLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirmation closes first, so only the progress dialog is on screen while
				// the cancel runs.
				dlg.cancel();
				submitCancel();
			}
		});
	}
	
	public void callDriver(final String tel){
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_comfirm_msg);
		TextView messageTv = (TextView) window.findViewById(R.id.messageTv);
		messageTv.setText("拨打司机电话  " + tel + "?");
		LinearLayout cancelLayout = (LinearLayout) window.findViewById(R.id.cancelLayout);
		LinearLayout submitLayout = (LinearLayout) window.findViewById(R.id.submitLayout);
		cancelLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
		submitLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
				// ACTION_CALL dials straight away instead of opening the dialer, and needs the
				// CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+tel));
				startActivity(intent);
			}
		});
	}
}
