/*
 * Shows one credit-shop item and lets a logged-in passenger exchange it. onCreate starts a thread
 * that fetches the whole material list, picks the entry whose "id" matches the passed Material,
 * and posts it to handleMessage as 701, or 703 on any miss or parse failure. Only after 701 is
 * materialDetail set and the exchange button enabled, so the button never opens the exchange
 * screen with a null detail.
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
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Material;
import com.elratia.android.taxi.passenger.entity.MaterialDetail;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.StreamUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A credit-shop item (MyScoreActivity, RechargeActivity, request 1376; Bundle "material" =
 * Material). Its detail is looked up by id in material_list.faces (a JSON array of
 * {"id", "materialName", "kingtouAmount", "introduction"}); "exchange" opens
 * ExchangeCreditActivity with the MaterialDetail (under the key "materialDetail" it reads). Once exchanged,
 * RESULT_OK (the caller shows the new credits).
 */
public class MaterialDetailActivity extends Activity implements Constant, Handler.Callback {

	/**
	 * Request code matched in onActivityResult.
	 */
	private static final int REQUEST_EXCHANGE = 1;

	private MyApp myApp;
	private Handler handler;
	private MaterialDetail materialDetail;
	private TextView tvLoading;
	private Button exchangeBtn;

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.material_detail);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);
		tvLoading = (TextView) findViewById(R.id.tvLoading);
		exchangeBtn = (Button) findViewById(R.id.submitBtn);
		// Stays disabled until handleMessage has a detail to pass on.
		exchangeBtn.setEnabled(false);
		// The balance is filled only for a logged-in passenger.
		if (myApp.isLogin()) {
			((TextView) findViewById(R.id.balanceTxt)).setText(myApp.getCurPassenger().getCredits());
		}

		((LinearLayout) findViewById(R.id.backLayout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		exchangeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login is checked again at click time, since it may have changed since onCreate.
				if (!myApp.isLogin()) {
					myApp.displayToast("请先登录。");
					return;
				}
				Intent i = new Intent(MaterialDetailActivity.this, ExchangeCreditActivity.class);
				i.putExtra("materialDetail", materialDetail);
				startActivityForResult(i, REQUEST_EXCHANGE);
			}
		});

		Material material = (Material) getIntent().getSerializableExtra("material");
		// With no id no fetch starts, so the button stays disabled.
		if (material == null || material.getId() == null) {
			tvLoading.setText("该商品不存在。");
			return;
		}
		final String materialId = material.getId();
		new Thread(new Runnable() {
			public void run() {
				String url = getResources().getString(R.string.api_http_url) + "/taxi_passenger/material_list.faces";
				// The list is posted with no parameters; the whole array comes back and is
				// searched here.
				String response = StreamUtil.sendHttpClientPOSTRequestString4ReturnId(url,
						new HashMap<String, String>(), "utf-8");
				Message msg = new Message();
				msg.what = 703;
				// A null reply or anything not starting with "[" leaves the code at 703.
				if (response != null && response.trim().startsWith("[")) {
					try {
						JSONArray array = new JSONArray(response.trim());
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							// The first entry whose id equals the passed one wins; optString gives
							// "" for an entry without an id.
							if (materialId.equals(obj.optString("id"))) {
								msg.obj = obj;
								msg.what = 701;
								break;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Sent on every path, so the loading text is always replaced.
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Any code other than 701 shows the load-failure text.
		if (msg.what == 701) {
			JSONObject obj = (JSONObject) msg.obj;
			materialDetail = new MaterialDetail(obj);
			((TextView) findViewById(R.id.materialNameTxt)).setText(materialDetail.getMaterialName());
			((TextView) findViewById(R.id.materialCreditTxt)).setText(materialDetail.getKingtouAmount());
			((TextView) findViewById(R.id.detailTxt)).setText(obj.optString("introduction", ""));
			tvLoading.setVisibility(View.GONE);
			exchangeBtn.setEnabled(true);
		} else {
			tvLoading.setText("商品加载失败。");
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other results, such as a cancelled exchange, leave this screen open.
		if (requestCode == REQUEST_EXCHANGE && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
