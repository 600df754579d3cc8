/*
 * Lets a passenger change nickname and sex and saves them to the server. The submit handler checks
 * the input on the UI thread, then a worker thread posts the change through myApp.postAsPassenger.
 * On a reply holding a "passenger" object it replaces the current passenger before posting 701.
 * handleMessage closes the progress dialog and maps 701, 20010 and every other code to saved,
 * login-failed and retry toasts.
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
import android.widget.RadioButton;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the passenger's nickname and sex (MyAccountActivity's nickname and sex rows).
 * POST api_http_url/taxi_passenger/update_passenger.faces (phoneNum, password, name,
 * sex "1" male / "0" female) answers like getPassengerInfo.faces: {"passenger":{...}} becomes
 * the current passenger (MyAccountActivity shows it on resume); "login_error", "error",
 * "forbidden" fail.
 */
public class MyNicknameActivity extends Activity implements Constant, Handler.Callback {

	private MyApp myApp;
	private Handler handler;
	private EditText nameEdit;
	private RadioButton maleRadio;
	private RadioButton femaleRadio;
	private ProgressDialog dialog;

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_nickname);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);

		nameEdit = (EditText) findViewById(R.id.nameEdit);
		maleRadio = (RadioButton) findViewById(R.id.radio0);
		femaleRadio = (RadioButton) findViewById(R.id.radio1);
		Passenger passenger = myApp.getCurPassenger();
		// With no passenger there is nothing to edit, so the screen closes before any listener is
		// attached.
		if (passenger == null) {
			finish();
			return;
		}
		if (passenger.getName() != null) {
			nameEdit.setText(passenger.getName());
		}
		// Sex "1" checks male and any other non-empty value checks female; null or empty leaves
		// both unchecked, which submit then refuses.
		if ("1".equals(passenger.getSex())) {
			maleRadio.setChecked(true);
		} else if (passenger.getSex() != null && passenger.getSex().length() > 0) {
			femaleRadio.setChecked(true);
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
				final String name = nameEdit.getText().toString().trim();
				if (name.length() == 0) {
					myApp.displayToast("请输入昵称。");
					return;
				}
				// Covers the case left by a passenger with no recorded sex.
				if (!maleRadio.isChecked() && !femaleRadio.isChecked()) {
					myApp.displayToast("请选择性别。");
					return;
				}
				if (!myApp.isNetworkAvailable()) {
					myApp.displayToast(getResources().getString(R.string.no_network));
					return;
				}
				// Male is sent as "1" and female as "0", the same values read back above.
				final String sex = maleRadio.isChecked() ? "1" : "0";
				dialog = ProgressDialog.show(MyNicknameActivity.this, null, "正在保存…");
				new Thread(new Runnable() {
					public void run() {
						Map<String, String> params = new HashMap<String, String>();
						params.put("name", name);
						params.put("sex", sex);
						String response = myApp.postAsPassenger("update_passenger.faces", params);
						Message msg = new Message();
						// 4003 is the generic failure that handleMessage's default branch reports.
						msg.what = 4003;
						if (response != null) {
							if (response.equals("login_error")) {
								msg.what = 20010;
							} else if (response.startsWith("{")) {
								try {
									JSONObject obj = new JSONObject(response);
									if (obj.has("passenger")) {
										// The current passenger is replaced on the worker thread
										// before the message is sent, so the change is already in
										// place when the screen finishes.
										myApp.SetCurPassenger(new Passenger(obj.getJSONObject("passenger")));
										msg.what = 701;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						handler.sendMessage(msg);
					}
				}).start();
			}
		});
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The dialog closes first, whatever the outcome.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		switch (msg.what) {
		case 701:
			myApp.displayToast("已保存。");
			finish();
			break;
		case 20010:
			myApp.displayToast("登录失败。");
			break;
		default:
			myApp.displayToast("保存失败，请重试。");
			break;
		}
		return false;
	}
}
