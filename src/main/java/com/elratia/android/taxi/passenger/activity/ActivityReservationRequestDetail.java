package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.MyUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A passenger's request to share one's reservation (ActivityReservationDetail, int extra
 * "request_p2p_id"). reservation_request_detail.faces (requestP2pId) answers {"name", "type",
 * "distance", "label", "oneSentence"}; "accept" or "refuse" goes to
 * reservation_request_reply.faces (relationP2pId, action "accept"|"refuse"), "ok" = done:
 * RESULT_OK (the caller reloads its requests and car friends).
 */
public class ActivityReservationRequestDetail extends Activity implements Constant, Handler.Callback {

	private static final int LOADED = 1;

	private MyApp myApp;
	private Handler handler;
	private int requestP2pId;
	private TextView tvLoading;
	private ProgressDialog dialog;

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reservation_request_detail);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);
		tvLoading = (TextView) findViewById(R.id.tvLoading);
		requestP2pId = getIntent().getIntExtra("request_p2p_id", 0);

		((LinearLayout) findViewById(R.id.backLayout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.btn_accept)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reply("accept");
			}
		});
		((Button) findViewById(R.id.btn_refuse)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reply("refuse");
			}
		});
		if (requestP2pId == 0 || myApp.getCurPassenger() == null) {
			tvLoading.setText("该请求不存在。");
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("requestP2pId", String.valueOf(requestP2pId));
				String response = myApp.postAsPassenger("reservation_request_detail.faces", params);
				Message msg = new Message();
				msg.what = 703;
				if (response != null && response.startsWith("{")) {
					try {
						msg.obj = new JSONObject(response);
						msg.what = LOADED;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	private void reply(final String action) {
		if (requestP2pId == 0 || myApp.getCurPassenger() == null) {
			return;
		}
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
			return;
		}
		dialog = ProgressDialog.show(this, null, "正在发送您的答复…");
		new Thread(new Runnable() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("relationP2pId", String.valueOf(requestP2pId));
				params.put("action", action);
				String response = myApp.postAsPassenger("reservation_request_reply.faces", params);
				Message msg = new Message();
				msg.what = "ok".equals(response) ? 701 : 702;
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		switch (msg.what) {
		case LOADED:
			JSONObject obj = (JSONObject) msg.obj;
			((TextView) findViewById(R.id.name)).setText(obj.optString("name", ""));
			((TextView) findViewById(R.id.type)).setText(MyUtil.reverseTypeToTxtFromCode(obj.optString("type", "")));
			((TextView) findViewById(R.id.distance)).setText(obj.optString("distance", ""));
			((TextView) findViewById(R.id.label)).setText(obj.optString("label", ""));
			((TextView) findViewById(R.id.tv_request_one_sentence)).setText(obj.optString("oneSentence", ""));
			tvLoading.setVisibility(View.GONE);
			break;
		case 701:
			setResult(RESULT_OK);
			finish();
			break;
		case 702:
			myApp.displayToast("答复未成功，请重试。");
			break;
		default:
			tvLoading.setText("请求加载失败。");
			break;
		}
		return false;
	}
}
