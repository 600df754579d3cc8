/*
 * Lets the passenger rate the driver of one order and sends that rating to the server. onCreate
 * gets the order id from readOrder, which subclasses override to take the order from elsewhere,
 * and closes the screen when there is no id. submit checks the choice, the login and the network
 * on the UI thread, then posts from a worker thread and passes a message code to handleMessage
 * through a Handler built on this activity. Because of that Handler, the dialog and the toasts are
 * only touched on the main thread. onScored is the success hook, and subclasses override it to
 * change what the caller gets back.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rates the driver of a history order (ActivityHistoryOrders, int extra "jsonArray_index" into
 * MyApp.getHistoryOrders(); the order's id is read under "orderId", else "id"). The rating
 * ("good", "bad", "miss") and an optional text go to comment_driver.faces (orderId, comment,
 * content, phoneNum, password): "ok" = rated, result 12 (the caller reloads); else a toast.
 */
public class ActivityScore extends Activity implements Constant, Handler.Callback {

	protected MyApp myApp;
	private Handler handler;
	private RadioGroup commentGroup;
	private EditText contentEdit;
	private ProgressDialog dialog;
	/**
	 * Set once in onCreate from readOrder and read by the worker thread in submit; a null or empty
	 * value closes the activity before any listener is wired.
	 */
	protected String orderId;

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.score);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);

		commentGroup = (RadioGroup) findViewById(R.id.radioGroup1);
		contentEdit = (EditText) findViewById(R.id.evaluationET);
		// readOrder runs after setContentView because it may fill the time and address views; the
		// subclass version fills them from intent extras instead of the history list.
		orderId = readOrder();
		if (orderId == null || orderId.length() == 0) {
			myApp.displayToast("该订单无法评价。");
			finish();
			return;
		}

		((LinearLayout) findViewById(R.id.backLayout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.submitBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	/** The id of the order to rate, null if none; may fill the order's views. */
	protected String readOrder() {
		JSONArray orders = myApp.getHistoryOrders();
		int index = getIntent().getIntExtra("jsonArray_index", -1);
		// optJSONObject returns null for an index out of range, so the default of -1 (no extra)
		// ends with a null id and the screen closes.
		JSONObject obj = orders == null ? null : orders.optJSONObject(index);
		if (obj == null) {
			return null;
		}
		String from = obj.optString("addr", "");
		String to = obj.optString("destination", "");
		setOrderText(myApp.formatTime3(obj.optString("createTime", "")), from, to);
		// orderId wins when the key exists, even if its value is empty; otherwise id is used, and
		// null when neither key is present.
		return obj.has("orderId") ? obj.optString("orderId") : obj.optString("id", null);
	}

	protected void setOrderText(String time, String from, String to) {
		((TextView) findViewById(R.id.time)).setText(time);
		((TextView) findViewById(R.id.from_addr)).setText(from);
		((TextView) findViewById(R.id.destination)).setText(to);
	}

	/** The rating went through. */
	protected void onScored() {
		// Result code 12 tells the calling history list to reload; ActivityScoreReservation
		// overrides this to finish without a result.
		setResult(12);
		finish();
	}

	private void submit() {
		int checked = commentGroup.getCheckedRadioButtonId();
		if (checked == -1) {
			myApp.displayToast("请选择评价。");
			return;
		}
		if (myApp.getCurPassenger() == null) {
			myApp.displayToast("请先登录。");
			return;
		}
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
			return;
		}
		// Any checked button other than good or bad maps to miss, so a further radio button added
		// to the group would also send miss.
		final String comment = checked == R.id.btn_good ? "good" : checked == R.id.btn_bad ? "bad" : "miss";
		final String content = contentEdit.getText().toString().trim();
		dialog = ProgressDialog.show(this, null, "正在发送…");
		new Thread(new Runnable() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("orderId", orderId);
				params.put("comment", comment);
				// An empty text is left out of the request rather than sent as an empty content
				// value.
				if (content.length() > 0) {
					params.put("content", content);
				}
				String response = myApp.postAsPassenger("comment_driver.faces", params);
				Message msg = new Message();
				// 4003 stays for a null or unrecognised answer; only an exact "ok" or
				// "login_error" body changes the code.
				msg.what = 4003;
				if (response != null) {
					if (response.equals("ok")) {
						msg.what = 4001;
					} else if (response.equals("login_error")) {
						msg.what = 20010;
					}
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The dialog is dismissed and cleared first so that every outcome, including failures,
		// removes it, and a later message finds nothing to dismiss.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		switch (msg.what) {
		case 4001:
			myApp.displayToast("感谢您的评价。");
			onScored();
			break;
		case 20010:
			myApp.displayToast("登录失败。");
			break;
		default:
			myApp.displayToast("评价未成功。");
			break;
		}
		return false;
	}
}
