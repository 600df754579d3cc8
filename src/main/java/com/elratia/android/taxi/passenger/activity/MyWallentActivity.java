/*
 * Shows the passenger's money balance and the first page of the money ledger. onCreate fetches the
 * ledger once, on a GetLedgerTask thread, and only when the passenger is logged in and online. The
 * task turns the reply into a result code plus a list and posts both to handleMessage, the only
 * place the displayed list changes. The balance is read from the current passenger on every
 * resume, so it picks up a new value after a recharge.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.adapter.AdapterAccountDetail;
import com.elratia.android.taxi.passenger.entity.AccountDetail;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The wallet (MyAcountScoreCouponMoneyActivity's money row): the balance of the current
 * passenger, "recharge" leads to RechargeActivity, and the money ledger comes from
 * POST api_http_url/taxi_passenger/account_detail_list.faces (phoneNum, password, curPage,
 * pageSize): a JSON array of AccountDetail, "no_data" when empty, "login_error"/"error" fail.
 */
public class MyWallentActivity extends Activity implements Constant, Handler.Callback {

	private MyApp myApp;
	private Handler handler;
	private TextView moneyTxt;
	private TextView tvLoading;
	private ListView listView;
	/**
	 * The same object is held by the adapter, so it is refilled in place, never replaced.
	 */
	private List<AccountDetail> list = new ArrayList<AccountDetail>();
	private AdapterAccountDetail adapter;

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_wallent);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);

		moneyTxt = (TextView) findViewById(R.id.moneyTxt);
		tvLoading = (TextView) findViewById(R.id.tvLoading);
		listView = (ListView) findViewById(R.id.listview);
		adapter = new AdapterAccountDetail(this, list, listView);
		listView.setAdapter(adapter);

		((LinearLayout) findViewById(R.id.backLayout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.rechargeBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyWallentActivity.this, RechargeActivity.class));
			}
		});

		// When logged out or offline, the loading text gets a message and no fetch starts.
		if (!myApp.isLogin()) {
			tvLoading.setText("请先登录。");
			return;
		}
		if (!myApp.isNetworkAvailable()) {
			tvLoading.setText(getResources().getString(R.string.no_network));
			return;
		}
		new Thread(new GetLedgerTask()).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Passenger passenger = myApp.getCurPassenger();
		// A missing or empty money value leaves the text view as it was.
		if (passenger != null && !CommMethod.isEmpty(passenger.getMoney())) {
			moneyTxt.setText(passenger.getMoney());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 701:
			// the adapter's list is changed on the main thread only
			list.clear();
			list.addAll((List<AccountDetail>) msg.obj);
			tvLoading.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			break;
		case 708:
			tvLoading.setText("暂无记录。");
			break;
		case 20010:
			tvLoading.setText("登录失败。");
			break;
		default:
			tvLoading.setText("加载失败。");
			break;
		}
		return false;
	}

	private class GetLedgerTask implements Runnable {
		public void run() {
			Map<String, String> params = new HashMap<String, String>();
			// Only the first page is asked for; its size comes from the row_per_page resource.
			params.put("curPage", "1");
			params.put("pageSize", getResources().getString(R.string.row_per_page));
			String response = myApp.postAsPassenger("account_detail_list.faces", params);
			List<AccountDetail> rows = new ArrayList<AccountDetail>();
			// 4003 covers every failure not matched below: a null reply, "error", other text, or
			// JSON that fails to parse.
			int what = 4003;
			if (response != null) {
				if (response.equals("no_data")) {
					what = 708;
				} else if (response.equals("login_error")) {
					what = 20010;
				} else if (response.startsWith("[")) {
					try {
						JSONArray array = new JSONArray(response);
						for (int i = 0; i < array.length(); i++) {
							rows.add(new AccountDetail(array.getJSONObject(i)));
						}
						// An empty array is treated like "no_data".
						what = rows.isEmpty() ? 708 : 701;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			Message msg = new Message();
			msg.what = what;
			// The list is sent even when empty; handleMessage reads it only for 701.
			msg.obj = rows;
			handler.sendMessage(msg);
		}
	}
}
