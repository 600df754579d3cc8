/*
 * Shows a menu over a running taxi order from which the passenger can close the menu, cancel the
 * order, file a complaint or phone the driver. onCreate makes a Handler with this activity as its
 * callback and reads the TaxiOrder from the "order" extra. Cancelling goes through a confirm
 * dialog, then CancelOrderTask runs on a new thread with this activity, and its result codes
 * arrive in handleMessage on the main thread. A successful cancel or a successful complaint clears
 * MyApp's unfinished order id, returns RESULT_OK and finishes.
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
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.task.CancelOrderTask;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

public class OrderCancelDialogActivity extends Activity implements Constant, Handler.Callback{
	private LinearLayout closeLayout, cancelLayout, complaintLayout, callLayout;
	/**
	 * Returns the handler built in onCreate; it is null before onCreate runs.
	 */
	public Handler getHandler() {
		return handler;
	}

	private Handler handler;
	private String reason = "";//取消原因
	private TaxiOrder order;
	private String orderId;
	private MyApp myApp;
	Thread thread;
	/**
	 * Request code for the complaint screen; onActivityResult matches on it.
	 */
	private final int SUCCESS_COMPLAINT = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_cancel_dialog);
		myApp = (MyApp) getApplication();
		// Because the handler is built on the main thread here, handleMessage runs there and may
		// touch dialogs and finish the activity.
		handler = new Handler(this);
		findViews();
		setListeners();
		// The listeners read order only when clicked, so setting it after they are attached is
		// enough.
		order = (TaxiOrder) getIntent().getSerializableExtra("order");
	}
	private void findViews() {
		closeLayout = (LinearLayout) findViewById(R.id.close_layout);
		cancelLayout = (LinearLayout) findViewById(R.id.cancel_layout);
		complaintLayout = (LinearLayout) findViewById(R.id.complaint_layout);
		callLayout = (LinearLayout) findViewById(R.id.call_layout);
	}
	private void setListeners() {
		closeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {//取消
				finish();
			}
		});
		cancelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {//取消订单
				showDialogComfirm();
			}
		});
		complaintLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {//投诉
				Intent i = new Intent(OrderCancelDialogActivity.this, PassengerComplaint.class);
				i.putExtra("order", order);
				startActivityForResult(i, SUCCESS_COMPLAINT);
			}
		});
		callLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {//联系司机
				// Only opens a confirmation dialog; the call starts when the user confirms it.
				callDriver(order.getDriver().getTel());
			}
		});
	}
	/**
	 * Holds the progress dialog now shown, or null; closeProgressDialog nulls it, so a repeated
	 * close does nothing.
	 */
	ProgressDialog dialog = null;

	protected void showProgressDialog() {
		dialog = ProgressDialog.show(this,null,"");
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}

	protected void closeProgressDialog() {
		if(dialog!=null){
			dialog.dismiss();
			dialog = null;
		}
	}  
    //投诉成功后关闭此界面  
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		// Only RESULT_OK from the complaint screen closes this menu; backing out of the complaint
		// leaves it open.
		if(requestCode==SUCCESS_COMPLAINT && resultCode==Activity.RESULT_OK){
			setResult(Activity.RESULT_OK);
			myApp.setNoFinishOrderId(null);
			finish();
		}
	};
	@Override
	public boolean handleMessage(Message msg) {
		// Any message dismisses a progress dialog first, whatever its code.
		closeProgressDialog();
		switch(msg.what){
			// The caller gets RESULT_OK and the app stops tracking this order as unfinished.
			case 1075://订单取消
				setResult(Activity.RESULT_OK);
				myApp.setNoFinishOrderId(null);
				finish();
				break;
			// There is no break, so 20006 falls through and shows the same toast as 4003.
			case 20006:
				closeProgressDialog();
			case 4003:
				myApp.displayToast("");
				break;
			case 20010:
				myApp.displayToast("");
				break;
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}
	public void submitCancel() {
		// interrupt only sets a flag unless the thread is blocked, so the old task keeps running
		// unless it checks for interruption.
		if(thread!=null && thread.isAlive()){
			thread.interrupt();
		}
		// The task gets this activity, the cancel reason and the order id, so order must be
		// non-null by now.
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
		// The dialog must be shown before its window content is replaced with the custom layout,
		// and the button ids are then looked up in that window, not in the activity.
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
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
				dlg.cancel();
				submitCancel();
			}
		});
	}
	
	/**
	 * The number appears in the confirm message; confirming starts ACTION_CALL with a "tel:" URI,
	 * which places the call directly and needs the CALL_PHONE permission.
	 */
	public void callDriver(final String tel) {
	    final AlertDialog dlg = new AlertDialog.Builder(this).create();
	    dlg.show();
	    Window window = dlg.getWindow();
	    window.setContentView(R.layout.dialog_comfirm_msg);
	    TextView messageTv = (TextView) window.findViewById(R.id.messageTv);
	    messageTv.setText("确认拨打司机电话"+tel+"?");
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
	            dlg.cancel();
	            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
	            startActivity(intent);
	        }
	    });
	}
}
