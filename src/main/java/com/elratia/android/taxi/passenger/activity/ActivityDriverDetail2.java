package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Driver;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver who took a reservation (ActivityReservationDetail, int extra "driver_id"). Unlike
 * ActivityDriverDetail (a nearby driver from MyApp's list, by phone, with ordering), the driver is
 * fetched: driver_detail.faces (driverId, phoneNum, password) answers {"driver":{Driver}} (or
 * the Driver object itself). Shows name, plate, phone, good ratings, credibility; call dials.
 */
public class ActivityDriverDetail2 extends Activity implements Constant, Handler.Callback {

	private MyApp myApp;
	private Handler handler;
	private Driver driver;
	private TextView tvLoading;

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_detail2);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);
		tvLoading = (TextView) findViewById(R.id.tvLoading);

		((LinearLayout) findViewById(R.id.backLayout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.btn_call)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (driver != null && !CommMethod.isEmpty(driver.getTel())) {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + driver.getTel())));
				}
			}
		});

		final int driverId = getIntent().getIntExtra("driver_id", 0);
		if (driverId == 0 || myApp.getCurPassenger() == null) {
			tvLoading.setText("暂无司机信息。");
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("driverId", String.valueOf(driverId));
				String response = myApp.postAsPassenger("driver_detail.faces", params);
				Message msg = new Message();
				msg.what = 703;
				if (response != null && response.startsWith("{")) {
					try {
						JSONObject obj = new JSONObject(response);
						msg.obj = new Driver(obj.has("driver") ? obj.getJSONObject("driver") : obj);
						msg.what = 701;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 701) {
			driver = (Driver) msg.obj;
			tvLoading.setVisibility(View.GONE);
			((TextView) findViewById(R.id.driverNameTxt)).setText(driver.getDriverName());
			((TextView) findViewById(R.id.carCodeTxt)).setText(driver.getCarCode());
			((TextView) findViewById(R.id.phoneText)).setText(driver.getTel());
			((TextView) findViewById(R.id.goodCountTv)).setText(String.valueOf(driver.getGoodCount()));
			((TextView) findViewById(R.id.tv_credibility)).setText(driver.getCredibilityName());
		} else {
			tvLoading.setText("司机信息加载失败。");
		}
		return false;
	}
}
