/*
 * Fetches a driver's latest position, sending the device's current coordinates and the order id,
 * and hands the parsed Driver and TaxiOrder to the calling screen on the UI thread. The orderId
 * constructor leaves fromActivity null, which triggers the callback to OrderOnHandlerActivity or
 * OrderGetOnActivity. The fromActivity constructor leaves orderId at 0; with "OrderDetailActivity"
 * the parsed data is discarded.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.OrderGetOnActivity;
import com.elratia.android.taxi.passenger.activity.OrderOnHandlerActivity;
import com.elratia.android.taxi.passenger.entity.Driver;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * 根据司机id，查询司机最新的地理位置，异步方式
 * 
 */
public class DriverLocationTask implements Runnable, Constant {

	Context mContext;
	MyApp myApp;
	Activity activity;

	private String driverId;
	/**
	 * Stays 0 under the fromActivity constructor and is then sent as orderId=0.
	 */
	private int orderId;
	private String fromActivity;

	public DriverLocationTask(Context context, String driverId, int orderId) {
		mContext = context;
		myApp = (MyApp) ((Activity) mContext).getApplication();
		activity = (Activity) context;
		this.driverId = driverId;
		this.orderId = orderId;
	}

	public DriverLocationTask(Context context, String driverId, String fromActivity) {
		mContext = context;
		myApp = (MyApp) ((Activity) mContext).getApplication();
		activity = (Activity) context;
		this.driverId = driverId;
		this.fromActivity = fromActivity;
	}

	@Override
	public void run() {

		if (!Thread.currentThread().isInterrupted()) {

			Message msg = new Message();
			msg.what = 4003;
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);			
			String longti = null;
			String lati = null;
			// Without a location fix, both coordinates go into the URL as the text "null".
			BDLocation bdLocation = myApp.getCurLocation();
			if(bdLocation!=null){
				longti = bdLocation.getLongitude() + "";
				lati = bdLocation.getLatitude() + "";
			}
			
			url += "/taxi_passenger/query_driver_location.faces?driverId=" + driverId
					+ "&longtitude=" + longti + "&latitude=" + lati + "&orderId=" + orderId;
			System.out.println("url:" + url);

			try {

				HttpGet request = new HttpGet(url);
				String responseText = httpclient.execute(request, new BasicResponseHandler());
				responseText = responseText.trim();
				// A reply containing "error" anywhere counts as failure, and nothing is parsed or
				// delivered.
				if (responseText != null && responseText.indexOf("error") > -1) {
					msg.what = 703;
				} else {
					JSONObject obj = new JSONObject(responseText);
					if (obj != null) {
						Driver driver = null;
						TaxiOrder taxiOrder = null;
						if (obj.has("driver")) {
							// Each part is optional; a missing key passes null to searchDistance.
							driver = new Driver(obj.getJSONObject("driver"));
						}
						if (obj.has("taxiOrder")) {
							taxiOrder = new TaxiOrder(obj.getJSONObject("taxiOrder"));
						}
						if (fromActivity == null) {
							// Copied into final locals so the anonymous Runnable can capture them.
							final Driver d = driver;
							final TaxiOrder t = taxiOrder;
							// The worker thread posts the callback and returns without waiting for
							// it to run.
							activity.runOnUiThread(new Runnable() {
								public void run() {
									try {
										// Any activity other than OrderOnHandlerActivity is cast
										// to OrderGetOnActivity, so the context must be one of the
										// two.
										if (activity instanceof OrderOnHandlerActivity) {
											((OrderOnHandlerActivity) activity).searchDistance(d, t);
										} else {
											((OrderGetOnActivity) activity).searchDistance(d, t);
										}
									} catch (RuntimeException e) {
										// Keeps a failure inside searchDistance from propagating
										// out of the UI-thread callback.
										e.printStackTrace();
									}
								}
							});
						} else if (fromActivity != null && fromActivity.equals("OrderDetailActivity"))
							;
					}

				}
			} catch (Exception e) {
				// Network and parse errors are only printed, and the caller receives no callback.
				e.printStackTrace();
			}

		}
	}

}
