/*
 * Lets the passenger pay an amount for an order and then confirm that the payment arrived. pay()
 * checks the inputs and then posts the request on a worker thread. The reply becomes a Message for
 * handleMessage, which runs on the main thread. "Check" starts PayRecordTask with this activity
 * and the current payStatus, and its answers come back to the same handler. A progress dialog is
 * shown before each background call and dismissed by whichever message arrives next.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.task.PayRecordTask;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pay-way screen: pays payPrice for orderId (payModel says what is paid, "taxi_price").
 * "Pay" asks the backend for the payment: POST api_http_url/taxi_passenger/pay.faces
 * (phoneNum, password, payModel, payPrice, payType = the way picked: "wallet", "alipay",
 * "weixin", orderId) answers {"payId":..., "status":"paid"|"unpaid"}. No payment SDK is built
 * in: the payment is completed outside the app, then "Check" runs PayRecordTask (module Pocket,
 * action PayRecord), which posts 40001 once the order is paid (PK0001), 40002 while it is not.
 * Result: RESULT_OK with "payResult" = "success" once paid; nothing otherwise.
 */
public class WallectPayWayActivity extends Activity implements Constant, Handler.Callback {

	/**
	 * Local code for "request accepted but not yet paid". It reveals the check step instead of
	 * closing the screen.
	 */
	private static final int PAY_ASKED = 1;

	private MyApp myApp;
	private Handler handler;
	private RadioGroup payWayGroup;
	private Button submitBtn;
	private Button checkBtn;
	private TextView statusText;
	private ProgressDialog dialog;

	private String payPrice;
	private String payModel;
	private String orderId;
	/**
	 * Starts as "unpaid" and is replaced by the status in the pay answer; PayRecordTask receives
	 * whatever value it holds when Check is tapped.
	 */
	private String payStatus = "unpaid";

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wallet_pay_way);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);

		Intent intent = getIntent();
		payPrice = intent.getStringExtra("payPrice");
		payModel = intent.getStringExtra("payModel");
		orderId = intent.getStringExtra("orderId");

		payWayGroup = (RadioGroup) findViewById(R.id.radioGroup1);
		submitBtn = (Button) findViewById(R.id.submitBtn);
		checkBtn = (Button) findViewById(R.id.btn_refresh);
		statusText = (TextView) findViewById(R.id.statusText);
		((TextView) findViewById(R.id.paypriceText)).setText(payPrice == null ? "" : payPrice);
		Passenger passenger = myApp.getCurPassenger();
		// The wallet balance label is only filled when a signed-in passenger has a non-empty money
		// value.
		if (passenger != null && !CommMethod.isEmpty(passenger.getMoney())) {
			((TextView) findViewById(R.id.walletMoneyText)).setText(passenger.getMoney());
		}

		((LinearLayout) findViewById(R.id.backLayout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay();
			}
		});
		checkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked here so that no dialog is left open when there is no network to reach.
				if (!myApp.isNetworkAvailable()) {
					myApp.displayToast(getResources().getString(R.string.no_network));
					return;
				}
				showProgressDialog();
				new Thread(new PayRecordTask(WallectPayWayActivity.this, payPrice, payStatus, payModel,
						"WallectPayWayActivity", orderId)).start();
			}
		});
	}

	private void pay() {
		// Checks run in order: amount, then order and login, then network. The first failure shows
		// its toast and nothing is sent.
		if (CommMethod.isEmpty(payPrice) || !CommMethod.isMoney(payPrice)) {
			myApp.displayToast("金额无效。");
			return;
		}
		if (CommMethod.isEmpty(orderId) || myApp.getCurPassenger() == null) {
			myApp.displayToast("没有待支付的订单。");
			return;
		}
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
			return;
		}
		int checked = payWayGroup.getCheckedRadioButtonId();
		// radio1 gives "alipay" and radio3 gives "weixin". Any other id, including -1 when nothing
		// is checked, gives "wallet".
		final String payWay = checked == R.id.radio1 ? "alipay" : checked == R.id.radio3 ? "weixin" : "wallet";
		showProgressDialog();
		new Thread(new Runnable() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				// Falls back to "taxi_price" when the caller gave no payModel.
				params.put("payModel", payModel == null ? "taxi_price" : payModel);
				params.put("payPrice", payPrice);
				params.put("payType", payWay);
				params.put("orderId", orderId);
				String response = myApp.postAsPassenger("pay.faces", params);
				Message msg = new Message();
				// 4003 stays for a null reply, a reply that is neither "login_error" nor a JSON
				// object, or unparsable JSON; all of these end in the generic failure toast.
				msg.what = 4003;
				if (response != null) {
					if (response.equals("login_error")) {
						msg.what = 20010;
					} else if (response.startsWith("{")) {
						try {
							JSONObject obj = new JSONObject(response);
							// {"status":"paid"} gives 40001, which finishes at once.
							// {"status":"unpaid"} or a missing status gives PAY_ASKED, with
							// optString's empty string stored as the status.
							msg.what = "paid".equals(obj.optString("status")) ? 40001 : PAY_ASKED;
							msg.obj = obj.optString("status");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Any answer ends the wait, so the dialog is dismissed before the code is examined.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		switch (msg.what) {
		case 40001:
			myApp.displayToast("支付成功。");
			Intent data = new Intent();
			data.putExtra("payResult", "success");
			setResult(RESULT_OK, data);
			finish();
			break;
		case PAY_ASKED:
			// The status from the pay answer is kept for the later check, and the status text and
			// check button become visible only now.
			payStatus = (String) msg.obj;
			statusText.setVisibility(View.VISIBLE);
			checkBtn.setVisibility(View.VISIBLE);
			break;
		// PayRecordTask's "not yet paid" answer leaves the screen open so the user can check
		// again.
		case 40002:
			myApp.displayToast("尚未收到付款。");
			break;
		case 40006:
		case 40007:
			myApp.displayToast("支付被拒绝。");
			break;
		case 20010:
			myApp.displayToast("登录失败。");
			break;
		default:
			myApp.displayToast("支付失败，请重试。");
			break;
		}
		return false;
	}

	private void showProgressDialog() {
		dialog = ProgressDialog.show(this, null, "请稍候…");
	}
}
