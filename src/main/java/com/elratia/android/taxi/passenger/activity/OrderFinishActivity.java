/*
 * Shows a finished order's price and driver, then sends the passenger on to another screen.
 * onCreate inflates the layout, findViews reads the TaxiOrder from the "taxiOrder" extra and fills
 * the views from it and its Driver, and setListeners wires the buttons. The return, back and
 * evaluate actions each finish this screen before starting the next one, so it does not stay on
 * the back stack. The phone icon asks for confirmation before dialing the driver's number.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Driver;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;

public class OrderFinishActivity extends Activity {
	private LinearLayout backLayout;
	private ImageView callDriverImage;
	private TextView driverNameTv;
	private TextView carCodeTv;
	private Button btn_return;
	private TextView costview;
	/**
	 * Decimal text of the driver's id, set only when the order carries a driver, otherwise null.
	 */
	private String driverId;
	private TextView rightTv;		//评价按钮
	private Driver driver;		//司机信息
	private TaxiOrder taxiOrder;
	private TextView tvTitle;
	private TextView goodCountTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_finish);
		// findViews must run first, because setListeners attaches to the views it looks up.
		findViews();
		setListeners();
	}

	private void findViews() {
		if(getIntent() != null){
			// The order is read under "taxiOrder", the key OrderOnHandlerActivity uses when it
			// opens this screen after a cash payment.
			taxiOrder = (TaxiOrder)this.getIntent().getSerializableExtra("taxiOrder");
			driver = taxiOrder.getDriver();
		}
		driverNameTv = (TextView)findViewById(R.id.driverNameTv);
		costview=(TextView)findViewById(R.id.costview);
		// The price is concatenated with the yuan unit, e.g. a price of 23.5 shows as "23.5 元".
		costview.setText(taxiOrder.getPrice()+" 元");

		carCodeTv = (TextView)findViewById(R.id.carCodeTv);
		
		goodCountTv = (TextView)findViewById(R.id.goodCountTv);
		rightTv = (TextView)findViewById(R.id.rightTv);
		rightTv.setText("评价");
		tvTitle = (TextView)findViewById(R.id.title);
		tvTitle.setText("支付完成");
		backLayout = (LinearLayout)findViewById(R.id.backLayout);
		btn_return = (Button)findViewById(R.id.btn_return);
		callDriverImage = (ImageView)findViewById(R.id.callDriverImage);
		// Without a driver, the name, car code and review count keep their layout defaults.
		if(driver != null){
			driverId = "" + driver.getDriverId();
			carCodeTv.setText(driver.getCarCode());
			driverNameTv.setText(driver.getDriverName());
			
			goodCountTv.setText("好评数" + driver.getGoodCount());
			
		}
		
	}

	private void setListeners() {
		btn_return.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				Intent i = new Intent(OrderFinishActivity.this,HomeActivity.class);
				startActivityForResult(i, 1015);
			}
		});
		backLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				Intent i = new Intent(OrderFinishActivity.this,MyOrderHistoryListActivity.class);
				startActivityForResult(i, 1015);
			}
		});
		callDriverImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Guards callDriver, which reads driver.getTel() without a null check.
				if(driver != null)
				callDriver("tel");
			}
		});
		rightTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				Intent i = new Intent(OrderFinishActivity.this,EvaluationAddActivity.class);
				// The evaluation screen gets the whole order under "orderDetail", the same key
				// OrderOnHandlerActivity uses for it.
				i.putExtra("orderDetail", taxiOrder);
				startActivityForResult(i, 1015);
			}
		});
	}
	
	/**
	 * Only the confirm button places the call; it uses ACTION_CALL, which dials at once rather
	 * than opening the dialer and needs the CALL_PHONE permission.
	 */
	public void callDriver(String tel) {
		// Final so the confirm listener can still use it after this method returns.
		final String driverTel = driver.getTel();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("呼叫司机：" + driverTel + "？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(android.content.Intent.ACTION_CALL, android.net.Uri.parse("tel:" + driverTel));
				startActivity(intent);
			}
		});

		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
