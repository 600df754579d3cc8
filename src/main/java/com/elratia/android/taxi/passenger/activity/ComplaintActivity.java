/*
 * Shows the messages of a complaint about one order and sends new text to it. load fetches the
 * complaint on a worker thread and passes the complaint id and the rows to handleMessage, which
 * stores complaintID. send starts a complaint with complaint.faces when no id is known, and
 * replies through ComplaintReply when one is. After a successful send, handleMessage clears the
 * input and calls load again. That reload picks up the new complaint id after the first
 * submission, so later sends go out as replies. All message codes are handled in handleMessage on
 * the main thread, which also closes any progress dialog.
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
import android.widget.ListView;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.adapter.ComplaintAdapter;
import com.elratia.android.taxi.passenger.entity.ComplaintEntibity;
import com.elratia.android.taxi.passenger.entity.Order;
import com.elratia.android.taxi.passenger.task.ComplaintReply;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The complaint about an order and its replies (StatusFinishOrder, Activityqxorder; Serializable
 * extra "orderDetail" = Order). complaint_detail.faces (phoneNum, password, orderId) answers
 * {"complaintID":..., "list":[{"datetime","passenger","system"}...]} or "no_data"; the list is
 * shown with ComplaintAdapter. Sending: without a complaint yet, complaint.faces (orderId,
 * complaint, reason ""), "ok"; else ComplaintReply (module Complaint, ComplaintionReply),
 * which posts 40105 when taken, 40101 when refused, 202/703 on errors.
 */
public class ComplaintActivity extends Activity implements Constant, Handler.Callback {

	/**
	 * LOADED and NO_COMPLAINT share handleMessage's switch with 40101, 40105, 20010 and the
	 * default, so they must not take any of those values.
	 */
	private static final int LOADED = 1;
	private static final int NO_COMPLAINT = 2;

	private MyApp myApp;
	private Handler handler;
	private Order order;
	/**
	 * Null until a LOADED message carries one; whether it is set decides if send opens a new
	 * complaint or replies to this one.
	 */
	private String complaintID;
	/**
	 * The adapter is bound to this same list instance, so handleMessage refreshes it with clear
	 * and addAll rather than replacing the field.
	 */
	private List<ComplaintEntibity> list = new ArrayList<ComplaintEntibity>();
	private ComplaintAdapter adapter;
	private EditText complaintEdit;
	private TextView tvLoading;
	private ProgressDialog dialog;

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complaint);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);
		order = (Order) getIntent().getSerializableExtra("orderDetail");
		complaintEdit = (EditText) findViewById(R.id.complaintEdit);
		tvLoading = (TextView) findViewById(R.id.tvLoading);
		ListView listView = (ListView) findViewById(R.id.listview);
		adapter = new ComplaintAdapter(this, list);
		listView.setAdapter(adapter);

		((LinearLayout) findViewById(R.id.backLayout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.submitBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		// The send button is wired before this check, and send repeats the order and passenger
		// checks itself, so a blocked screen sends nothing.
		if (order == null || order.getOrderID() == null || myApp.getCurPassenger() == null) {
			tvLoading.setText("没有可投诉的订单。");
			return;
		}
		load();
	}

	private void load() {
		new Thread(new Runnable() {
			public void run() {
				Map<String, String> params = orderParams();
				String response = myApp.postAsPassenger("complaint_detail.faces", params);
				Message msg = new Message();
				msg.what = 703;
				// no_data is checked before the JSON test because it is a plain string body; null
				// and any other body fall through to 703.
				if (response != null && response.equals("no_data")) {
					msg.what = NO_COMPLAINT;
				} else if (response != null && response.startsWith("{")) {
					try {
						JSONObject obj = new JSONObject(response);
						List<ComplaintEntibity> rows = new ArrayList<ComplaintEntibity>();
						JSONArray array = obj.optJSONArray("list");
						// A missing "list" gives no rows rather than an error, so a complaint
						// without messages still loads its id.
						for (int i = 0; array != null && i < array.length(); i++) {
							JSONObject row = array.getJSONObject(i);
							ComplaintEntibity e = new ComplaintEntibity();
							e.setDatetime(row.optString("datetime", ""));
							e.setPassenger(row.optString("passenger", ""));
							e.setSystem(row.optString("system", ""));
							rows.add(e);
						}
						// The id and the rows travel together in one array so handleMessage
						// updates both in one step; a missing complaintID gives null.
						msg.obj = new Object[] { obj.optString("complaintID", null), rows };
						msg.what = LOADED;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	private void send() {
		final String text = complaintEdit.getText().toString().trim();
		if (text.length() == 0) {
			myApp.displayToast("请填写投诉内容。");
			return;
		}
		if (order == null || myApp.getCurPassenger() == null) {
			return;
		}
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
			return;
		}
		dialog = ProgressDialog.show(this, null, "正在发送…");
		// An empty id counts as no complaint, so the text starts a new complaint.
		if (complaintID != null && complaintID.length() > 0) {
			ComplaintEntibity reply = new ComplaintEntibity();
			// Only the passenger text is set on the reply entity; ComplaintReply receives the
			// complaint id as a separate argument.
			reply.setPassenger(text);
			new Thread(new ComplaintReply(this, reply, complaintID)).start();
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				Map<String, String> params = orderParams();
				params.put("complaint", text);
				params.put("reason", "");
				String response = myApp.postAsPassenger("complaint.faces", params);
				Message msg = new Message();
				// Any answer other than ok or login_error, including null from a failed request,
				// maps to 40101 and shows the refusal toast.
				msg.what = "ok".equals(response) ? 40105 : "login_error".equals(response) ? 20010 : 40101;
				handler.sendMessage(msg);
			}
		}).start();
	}

	private Map<String, String> orderParams() {
		Map<String, String> params = new HashMap<String, String>();
		// Called on worker threads; load and send only run after order has been checked for null.
		params.put("orderId", order.getOrderID());
		return params;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		switch (msg.what) {
		case LOADED:
			Object[] loaded = (Object[]) msg.obj;
			complaintID = (String) loaded[0];
			list.clear();
			list.addAll((List<ComplaintEntibity>) loaded[1]);
			adapter.notifyDataSetChanged();
			// The loading text also serves as the empty-list message: it stays visible only when
			// the loaded complaint has no rows.
			tvLoading.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
			tvLoading.setText("暂无投诉。");
			break;
		case NO_COMPLAINT:
			tvLoading.setText("暂无投诉。");
			break;
		case 40105:
			myApp.displayToast("投诉已提交。");
			complaintEdit.setText("");
			// Reloading after a successful send fetches the new row and, after a first complaint,
			// the complaintID that makes the next send a reply.
			load();
			break;
		case 40101:
			myApp.displayToast("投诉未成功。");
			break;
		case 20010:
			myApp.displayToast("登录失败。");
			break;
		default:
			myApp.displayToast("请检查网络后重试。");
			break;
		}
		return false;
	}
}
