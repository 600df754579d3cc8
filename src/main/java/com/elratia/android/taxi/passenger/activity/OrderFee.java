/*
 * Shows the fare screen for a finished ride: distance, time, addresses, driver details and price
 * from the TaxiOrder in the "taxiOrder" extra, with a pay button that hands the price to
 * WallectPayWayActivity. A successful payment comes back as request 910, clears MyApp's unfinished
 * order id and returns RESULT_OK with payResult "success". While the screen lives, a receiver
 * registered in onCreate and unregistered in onDestroy reacts to a driver cancel by opening
 * DriverCancelOrderActivity, and to a new fare by updating the labels or ending with a message and
 * an evaluation screen. A Handler on this activity brings GetOnOrderTask results back to
 * handleMessage on the main thread.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.search.sug.SuggestionResult;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Driver;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.task.GetOnOrderTask;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderFee extends Activity implements Constant, Handler.Callback {
	private TextView usetimeview;
	private TextView starttextview;
	private TextView endtextview;
	private TextView priceTxt;
	private Button btn_pay;
	private LinearLayout callDriverLayout, backLayout;
	private LinearLayout callDriverImage;
	private TaxiOrder taxiOrder;
	private TextView tvTitle;
	private TextView carCodeTv, goodCountTv, driverNameTv;
	private Driver driver;
	private Handler handler;
	private LinearLayout getOnLayout;
	private boolean fromOrderDetail = false;
	private MyApp myApp;
	private BroadcastReceiver receiver;
	private String orderId;

	/**
	 * Only replaces the field; views already filled keep their text.
	 */
	public void setDriver(Driver driver) {
		this.driver = driver;
	}

	/**
	 * Replaces the order that the pay button, the call button and the evaluation screen read
	 * later; views already filled are not refreshed.
	 */
	public void setTaxiOrder(TaxiOrder taxiOrder) {
		this.taxiOrder = taxiOrder;
	}

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_fee);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);
		findViews();
		setListeners();
		// The receiver has to be built first, because registerReceiver registers the field as it
		// stands.
		initReceiver();
		registerReceiver();
	}

	private void findViews() {
		// If the extra is missing, taxiOrder stays null and the setText calls below dereference
		// it, so callers must always pass "taxiOrder".
		if (getIntent() != null)
			taxiOrder = (TaxiOrder) getIntent().getSerializableExtra(
					"taxiOrder");

		callDriverLayout = (LinearLayout) findViewById(R.id.callDriverLayout);
		(usetimeview = (TextView) findViewById(R.id.usetimeview)).setText("里程 "
				+ taxiOrder.getDistance() + " 公里,用时 "
				+ taxiOrder.getLongTime());
		(starttextview = (TextView) findViewById(R.id.starttextview))
				.setText(taxiOrder.getStartAddr());
		carCodeTv = (TextView) findViewById(R.id.carCodeTv);
		(endtextview = (TextView) findViewById(R.id.endtextview))
				.setText(taxiOrder.getEndAddr());
		callDriverImage = (LinearLayout) findViewById(R.id.callDriverImage);
		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText("确认支付");
		carCodeTv = (TextView) findViewById(R.id.carCodeTv);
		driverNameTv = (TextView) findViewById(R.id.driverNameTv);
		goodCountTv = (TextView) findViewById(R.id.goodCountTv);
		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		priceTxt = (TextView) findViewById(R.id.priceTxt);
		btn_pay = (Button) findViewById(R.id.btn_pay);

		// The driver is optional: with no driver the three driver views keep their layout text.
		driver = taxiOrder.getDriver();
		if (driver != null) {
			carCodeTv.setText(driver.getCarCode());
			driverNameTv.setText(driver.getDriverName());
			goodCountTv.setText("好评数 " + driver.getGoodCount());
		}
		priceTxt.setText(taxiOrder.getPrice() + "元");
		btn_pay.setText("确认付款");
	}

	public void setListView(List<SuggestionResult.SuggestionInfo> list) {

	}

	private void setListeners() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		callDriverLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing when the order has no driver.
				if (taxiOrder.getDriver() != null)
				callDriver(taxiOrder.getDriver().getTel());
			}
		});

		btn_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(OrderFee.this,
						WallectPayWayActivity.class);

				// The price goes out as a string, so 23.5 becomes "23.5", together with payModel
				// "taxi_price", the order id and the whole order.
				double realPayPrice = taxiOrder
								.getPrice();

				System.out.println("realPayPrice tip:" + realPayPrice);

				i.putExtra("payPrice", realPayPrice + "");

				i.putExtra("payModel", "taxi_price");
				i.putExtra("orderId", taxiOrder.getOrderId());
				i.putExtra("taxiOrder", taxiOrder);
				// 910 is the request code that onActivityResult treats as the payment result.
				startActivityForResult(i, 910);
			}
		});
	}

	/**
	 * Uses a stock AlertDialog. Confirming starts ACTION_CALL with a "tel:" URI, which places the
	 * call directly.
	 */
	public void callDriver(final String tel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("拨打司机电话" + tel + " ？");
		builder.setTitle("提示");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ tel));
				startActivity(intent);

			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void comfireGetOn() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_comfirm_msg);
		TextView messageTv = (TextView) window.findViewById(R.id.messageTv);
		messageTv.setText("");
		LinearLayout cancelLayout = (LinearLayout) window
				.findViewById(R.id.cancelLayout);
		LinearLayout submitLayout = (LinearLayout) window
				.findViewById(R.id.submitLayout);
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
				submitGetOn();
			}
		});
	}

	Thread thread;

	/**
	 * Shows a progress dialog, interrupts any earlier get-on thread and starts GetOnOrderTask with
	 * this activity and the order. The task's result code reaches handleMessage, which closes the
	 * dialog.
	 */
	public void submitGetOn() {
		showProgressDialog();
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
		}
		thread = new Thread(new GetOnOrderTask(this, taxiOrder));
		thread.start();
	}

	/**
	 * Holds the progress dialog now shown, or null; closeProgressDialog nulls it, so a repeated
	 * close does nothing.
	 */
	ProgressDialog dialog = null;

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
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Any message dismisses the progress dialog first, whatever its code.
		closeProgressDialog();
		switch (msg.what) {
		// Both paths end in finish(). Only the path where fromOrderDetail is false also opens
		// DriverCancelOrderActivity with the order.
		case 4001:
			if (fromOrderDetail) {
				setResult(Activity.RESULT_OK);
			} else {
				finish();
				Intent intent = new Intent(this, DriverCancelOrderActivity.class);
				intent.putExtra("order", taxiOrder);
				startActivity(intent);
			}
			finish();
			break;
		case 4003:
			myApp.displayToast("请您检查网络，重新确认付款！");
			break;
		case 20010:
			myApp.displayToast("请您检查网络，重新登录支付！");
			break;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the receiver stops getting broadcasts once
		// the screen is gone.
		unregisterReceiver(receiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("TAXI_PASSENGER", "onActivityResult");
		// For requests 911 and 3, RESULT_OK only closes this screen.
		if (requestCode == 911) {
			if (resultCode == RESULT_OK) {
				finish();
			}
		} else if (requestCode == 3) {
			if (resultCode == RESULT_OK) {
				finish();
			}
		} else if (requestCode == 18) {
			if (resultCode == RESULT_OK) {
				myApp.setNoFinishOrderId(null);
			}
		} else if (requestCode == 910) {

			// Payment succeeded. The unfinished order id is cleared and the caller receives
			// payResult "success" before this screen closes.
			if (resultCode == RESULT_OK) {
				myApp.setNoFinishOrderId(null);
				Intent dataResult = new Intent();
				dataResult.putExtra("payResult", "success");
				setResult(RESULT_OK, dataResult);
				finish();
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("TAXI_PASSENGER", "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Both actions carry order JSON in the "response_for_new_order" extra, which is parsed into a
	 * new TaxiOrder. A JSONException is only printed and leaves the screen as it was.
	 */
	private void initReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// action is non-null here, because the filter only lets the two registered actions
				// through.
				if (action.equals("receive_driver_cancel_order")) {// 订单被司机取消
					String result = intent
							.getStringExtra("response_for_new_order");
					try {
						System.out.println("\u02fe\ufffd\ufffd\u04f5\ufffd\ufffd\ufffd\ufffdresult====:" + result);
						TaxiOrder order = new TaxiOrder(new JSONObject(result));
						// A driver cancel clears the app's current order, then the cancel screen
						// opens with request code 18 and the parsed order.
						myApp.setCurTaxiOrder(null);

						setTaxiOrder(order);
						finish();
						Intent i = new Intent(OrderFee.this,
								DriverCancelOrderActivity.class);
						i.putExtra("order", order);
						startActivityForResult(i, 18);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (action
						.equals("receive_car_price")) { // 收到动态费用
					String result = intent
							.getStringExtra("response_for_new_order");
					try {
						System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\u00b7\ufffd\ufffd\u057f\ufffdresult====:" + result);
						TaxiOrder order = new TaxiOrder(new JSONObject(result));
						setTaxiOrder(order);
						// A pay type of "C" ends the flow: the dialog leads on to evaluation and
						// the last order id is cleared. Any other pay type keeps the screen open
						// and shows the new pay price.
						if (order.getPayType() != null
								&& order.getPayType().equals("C")) {

							showMsg("\u02fe\ufffd\ufffd\ufffd\ufffd\ufffd\u05bd\ufffd\ufffd\u057f\ue863", order);
							myApp.setLastOrderId(null);

						} else {
							myApp.displayToast("\u02fe\ufffd\ufffd\ufffd\u07b8\ufffd\ufffd\u02f3\ufffd\ufffd\u0461\ufffd");
							// taxiOrder was just replaced by setTaxiOrder, so these labels show
							// the new pay price. Only the labels change; the pay button still
							// sends getPrice of the current order.
							priceTxt.setText(taxiOrder.getPayPrice() + "\u052a");
							btn_pay.setText("\u0237\ufffd\ufffd\u05a7\ufffd\ufffd" + taxiOrder.getPayPrice()
									+ "\u052a");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	/**
	 * Wraps Context.registerReceiver with a filter that holds exactly the two actions the receiver
	 * handles.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("receive_driver_cancel_order");
		filter.addAction("receive_car_price");
		registerReceiver(receiver, filter);
	}

	/**
	 * Shows msg in the dialog_msg layout. Closing it finishes this screen and opens
	 * EvaluationAddActivity with the taxiOrder field, which the receiver has already set, under
	 * "orderDetail" and request code 40111.
	 */
	public void showMsg(String msg, final TaxiOrder order) {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_msg);
		TextView messageTv = (TextView) window.findViewById(R.id.messageTv);
		messageTv.setText(msg);
		Button closeBtn = (Button) window.findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
				dlg.dismiss();
				finish();
				Intent intent  = new Intent(OrderFee.this, EvaluationAddActivity.class);
				intent.putExtra("orderDetail", taxiOrder);
				startActivityForResult(intent, 40111);
			}
		});
	}
}
