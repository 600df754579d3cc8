/*
 * Shows the start address, end address and price of the order passed in the "taxiOrder" extra, and
 * reads the "payStatus" and "payModel" extras into fields. The pay button opens
 * WallectPayWayActivity without waiting for a result, and the back area finishes the screen. A
 * Handler built on this activity closes the progress dialog for any message and does nothing else.
 * onCreate also schedules a task that prints an empty line after 3000 ms.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

/**
 * 确认支付界面
 */
public class PayResultActivity extends Activity implements Constant, Callback {

	private LinearLayout backLayout;
	private TextView tvTitle;
	private Button backBtn;
	private LinearLayout paySuccessLayout;
	private LinearLayout payErrorLayout;
	private TextView costview;
	private TextView startview;
	private TextView endview;


	private TaxiOrder taxiOrder;


	private Handler handler;

	private MyApp myApp;
	private String orderId;
	private Button bt_pay;
	Thread thread;
	ProgressDialog dialog = null;
	/**
	 * These defaults last only until findViews, which replaces both with intent extras that are
	 * null when absent.
	 */
	private String payStatus = "0";
	private String payModel = "1";
	private boolean payResult = false;

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);
		findViews();
		setListeners();
		// A second Handler on the main looper runs this once, 3000 ms after onCreate.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				System.out.println("");
			}
		}, 3000);


	}

	private void findViews() {
		bt_pay=(Button)findViewById(R.id.bt_pay);
		// taxiOrder must be read before the text views below use it; a missing extra leaves it
		// null.
		if(getIntent()!=null){
			taxiOrder=(TaxiOrder) getIntent().getSerializableExtra("taxiOrder");
		}
		startview=(TextView)findViewById(R.id.startview);
		startview.setText(taxiOrder.getStartAddr());
		endview=(TextView)findViewById(R.id.endview);
		endview.setText(taxiOrder.getEndAddr());
		costview=(TextView)findViewById(R.id.costview);
		// The price is joined into the text as is: if getPrice returns 25, the view reads "打车费用 25
		// 元".
		costview.setText("打车费用 "+taxiOrder.getPrice()+" 元");
		tvTitle = (TextView) findViewById(R.id.title);
		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		tvTitle.setText("确认支付");
		Intent intent=getIntent();
		// getStringExtra returns null when the key is missing, and that null replaces the default.
		payStatus= intent.getStringExtra("payStatus");
		payModel=intent.getStringExtra("payModel");
	}

	/**
	 * Finishes with RESULT_OK and an empty data Intent, for a caller that started this screen for
	 * a result.
	 */
	private void close() {
		Intent data = new Intent();
		setResult(RESULT_OK, data);
		finish();
	}

	private void setListeners() {
		backLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bt_pay.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Plain startActivity, so this screen stays open underneath and gets nothing back
				// from the wallet screen.
				Intent i=new Intent(PayResultActivity.this,WallectPayWayActivity.class);
				startActivity(i);
			}

		});

	}

	@Override
	public boolean handleMessage(Message msg) {
		closeProgressDialog();
		// The switch has no cases, so every message only closes the progress dialog.
		switch (msg.what) {

		}
		return false;
	}

	protected void showProgressDialog() {
		dialog = ProgressDialog.show(this, null, "");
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
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}


}
