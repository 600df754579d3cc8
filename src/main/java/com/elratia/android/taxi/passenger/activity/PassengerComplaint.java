/*
 * Collects a complaint about the order passed in the "order" extra. Submitting checks that some
 * text was entered, shows a progress dialog and runs a Complaint task on a new thread with this
 * activity, the order id, the text and an empty reason. Messages sent to the Handler built in
 * onCreate reach handleMessage on the main thread. Code 4001 sets RESULT_OK and finishes, which
 * PassengerCancelOrder takes as the signal to close too.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.task.Complaint;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

/**
 * 投诉界面
 *
 */
public class PassengerComplaint extends Activity implements Constant,Callback {

	private LinearLayout backLayout;
	private TextView tvTitle;
	private EditText complaintEdit;
	private Button submitBtn;
	
	private TaxiOrder order;
	
	private Handler handler;
	
	private MyApp myApp;
	
	public Handler getHandler() {
		return handler;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passenger_complaint);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);
		findViews();
		setListeners();
		// The submit listener reads order only when clicked, so reading it after setListeners is
		// fine.
		order = (TaxiOrder) getIntent().getSerializableExtra("order");
	}

	private void findViews() {
		tvTitle = (TextView) findViewById(R.id.title);
		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		tvTitle.setText("投诉");
		complaintEdit = (EditText) findViewById(R.id.complaintEdit);
		submitBtn = (Button) findViewById(R.id.submitBtn);
	}

	private void setListeners() {
		backLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		submitBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// isEmpty is true for null or zero-length text; text made only of spaces still
				// passes and is sent.
				if (TextUtils.isEmpty(complaintEdit.getText())) {
					myApp.displayToast("请输入您要投诉的内容！");
				} else {
					String complaint = complaintEdit.getText().toString();
					// interrupt only asks an earlier submission's thread to stop; its task keeps
					// running unless it checks the interrupt flag.
					if (thread != null && thread.isAlive()) {
						thread.interrupt();
					}
					showProgressDialog();
					String reason = "";
					// The task starts only when the order has an id; otherwise the user gets a
					// toast.
					if(order.getOrderId()!=null){
						thread = new Thread(new Complaint(PassengerComplaint.this,order.getOrderId(),complaint,reason));
						thread.start();
					}else{
						myApp.displayToast("");
					}
				}
			}
		});
	}

	ProgressDialog dialog = null;
	protected void showProgressDialog() {
		// Cancelable, so the user can dismiss the dialog while the request is still running.
		dialog = ProgressDialog.show(this, null, "正在提交，请稍等！");
		dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}
	
	protected void closeProgressDialog() {
		// The null check and reset make repeat calls do nothing.
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	@SuppressWarnings("static-access")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1366 && resultCode == RESULT_OK) {
			myApp.displayToast("");
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Runs for every message, including codes the switch does not handle.
		closeProgressDialog();
		switch(msg.what) {
		// RESULT_OK here is what makes PassengerCancelOrder clear its unfinished order and finish
		// as well.
		case 4001:
			myApp.displayToast("投诉成功，感谢您使用星途打车！");
			setResult(RESULT_OK);
			finish();
			break;
		case 4003:
			myApp.displayToast("请检查您的网络，重新提交！");
			break;
		// 20010 shows nearly the same network message as 4003; neither code closes the screen, so
		// the user can submit again.
		case 20010:
			myApp.displayToast("请检查您的网络，重新提交！！");
			break;
		}
		return false;
	}
	
	Thread thread;
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		Log.d("TAXI_PASSENGER", "onResume");
		super.onResume();
	}
}
