/*
 * Runs a two-step bond payment: "Pay" asks the server to create a payment, and "Check" asks for
 * its status until it is paid. Both buttons go through start, which checks the network, shows a
 * progress dialog and runs a ServerTask on a new thread. The task keeps the returned payId in the
 * activity field so that a later check can send it. It reports PAID, UNPAID, 20010 or 4003 to
 * handleMessage on the main thread. On a paid status it also fetches the bond id and writes it
 * into MyApp's current order before reporting, so the order holds the id by the time RESULT_OK is
 * set.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays the order bond (OrderComfirmActivity, request 1073; extras "payPrice", "hadBond" = already
 * paid). "Pay": POST api_http_url/taxi_passenger/pay.faces (phoneNum, password, payModel "bond",
 * payPrice, payType) gives {"payId":..., "status":...}; the payment is completed outside the app
 * (no payment SDK), then "Check": pay_status.faces (payId) answers status "paid" or "unpaid".
 * Once paid, get_bond.faces gives {"bondId":...}, which goes into the current order (NewOrderTask
 * sends it). Result RESULT_OK once paid.
 */
public class BondPayWayActivity extends Activity implements Constant, Handler.Callback {

	/**
	 * PAID and UNPAID are local message codes; they must stay distinct from 4003 and 20010, which
	 * the same switch handles.
	 */
	private static final int PAID = 1;
	private static final int UNPAID = 2;

	private MyApp myApp;
	private Handler handler;
	private RadioGroup payWayGroup;
	private Button submitBtn;
	private Button checkBtn;
	private TextView statusText;
	private ProgressDialog dialog;
	private String payPrice;
	/**
	 * Written by the worker thread from an answer that carries payId and read by the next
	 * pay_status.faces task; null until such an answer has arrived.
	 */
	private String payId;

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bond_pay_way);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);

		payPrice = getIntent().getStringExtra("payPrice");
		boolean hadBond = getIntent().getBooleanExtra("hadBond", false);

		((TextView) findViewById(R.id.paypriceText)).setText(payPrice == null ? "" : payPrice);
		payWayGroup = (RadioGroup) findViewById(R.id.radioGroup1);
		submitBtn = (Button) findViewById(R.id.submitBtn);
		checkBtn = (Button) findViewById(R.id.btn_refresh);
		statusText = (TextView) findViewById(R.id.statusText);
		// An already paid bond disables Pay and shows the status text at once, but leaves the
		// Check button as it is.
		if (hadBond) {
			statusText.setText("保证金已支付。");
			statusText.setVisibility(View.VISIBLE);
			submitBtn.setEnabled(false);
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
				// Without a price or a logged-in passenger the click does nothing, not even a
				// toast.
				if (CommMethod.isEmpty(payPrice) || myApp.getCurPassenger() == null) {
					return;
				}
				// Any choice other than radio1, including no choice at all, sends "wallet".
				String payWay = payWayGroup.getCheckedRadioButtonId() == R.id.radio1 ? "alipay" : "wallet";
				start(new ServerTask("pay.faces", payWay));
			}
		});
		checkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				start(new ServerTask("pay_status.faces", null));
			}
		});
	}

	private void start(Runnable task) {
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
			return;
		}
		dialog = ProgressDialog.show(this, null, "请稍候…");
		new Thread(task).start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		switch (msg.what) {
		case PAID:
			myApp.displayToast("保证金已支付。");
			setResult(RESULT_OK);
			finish();
			break;
		case UNPAID:
			statusText.setText("请完成支付，然后点击查询。");
			statusText.setVisibility(View.VISIBLE);
			checkBtn.setVisibility(View.VISIBLE);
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

	/** pay.faces (asks for the payment) or pay_status.faces (checks it); then get_bond.faces. */
	private class ServerTask implements Runnable {
		private String page;
		private String payWay;

		ServerTask(String page, String payWay) {
			this.page = page;
			this.payWay = payWay;
		}

		public void run() {
			Map<String, String> params = new HashMap<String, String>();
			// payWay also selects the request: non-null means a pay.faces request with the price
			// and type, and null means a status check by payId.
			if (payWay != null) {
				params.put("payModel", "bond");
				params.put("payPrice", payPrice);
				params.put("payType", payWay);
			} else {
				params.put("payId", payId);
			}
			JSONObject answer = post(page, params);
			Message msg = new Message();
			msg.what = 4003;
			// Order of checks: login_error first, then any answer with a status; an answer without
			// a status, or no answer at all, stays 4003.
			if (answer != null && answer.has("login_error")) {
				msg.what = 20010;
			} else if (answer != null && answer.has("status")) {
				if (answer.has("payId")) {
					payId = answer.optString("payId");
				}
				// Any status other than "paid", such as "unpaid", reports UNPAID, which shows the
				// prompt text and reveals the Check button.
				msg.what = UNPAID;
				if ("paid".equals(answer.optString("status"))) {
					// get_bond.faces runs on the same worker thread right after the paid status,
					// so the order is updated before handleMessage finishes the activity.
					JSONObject bond = post("get_bond.faces", new HashMap<String, String>());
					if (bond != null && bond.has("bondId")) {
						try {
							TaxiOrder order = myApp.getCurTaxiOrder();
							order.setBondId(Integer.parseInt(bond.optString("bondId")));
							myApp.setCurTaxiOrder(order);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					msg.what = PAID;
				}
			}
			handler.sendMessage(msg);
		}

		/** The JSON answer; {"login_error":true} for that answer; null for any other. */
		private JSONObject post(String name, Map<String, String> params) {
			String response = myApp.postAsPassenger(name, params);
			if (response == null) {
				return null;
			}
			try {
				if (response.equals("login_error")) {
					// A plain login_error body is wrapped in a JSON object so that run can test
					// every answer the same way with has.
					return new JSONObject().put("login_error", true);
				}
				// Only bodies starting with "{" are parsed; a body such as "ok" or a JSON array
				// gives null, which run treats as failure.
				return response.startsWith("{") ? new JSONObject(response) : null;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
}
