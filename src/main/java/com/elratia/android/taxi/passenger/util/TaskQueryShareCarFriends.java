/*
 * Fetches the passengers sharing one reservation's ride on a worker thread. It turns each
 * comma-separated row of the JSON array reply into a key/value map and hands the list to
 * ActivityReservationDetail. It then posts a result code to that activity's handler. The
 * constructor reads the account from the activity's MyApp. run builds the URL, POSTs the hashed
 * password as the form body, parses the reply, and ends by sending one Message whose what field
 * shows how far it got.
 */
package com.elratia.android.taxi.passenger.util;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityReservationDetail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 查询这个预约的合乘车友：query_share_car_friends.faces?phone_num=&reservation_order_id=（password 在POST正文里）
 * 回复与新请求列表相同：JSON数组，每项为
 * "relation_p2p_id,passenger_id,image_type,name,type,distance,one_sentence[,label]"
 * → setListShareCarFriends → 3101；error/forbidden → 3102；网络失败 → 3103
 */
public class TaskQueryShareCarFriends implements Runnable, Constant {

	private Context mContext;
	private ActivityReservationDetail activity;
	private MyApp myApp;
	private int reservationOrderId;

	public TaskQueryShareCarFriends(Context context, int reservationOrderId) {
		this.mContext = context;
		// The Context must be an ActivityReservationDetail, because run later calls its
		// setListShareCarFriends and getHandler; any other Context fails here with a
		// ClassCastException.
		this.activity = (ActivityReservationDetail) context;
		this.myApp = (MyApp) activity.getApplication();
		this.reservationOrderId = reservationOrderId;
		Log.d("TAXI_PASSENGER", "Thread TaskQueryShareCarFriends started...");
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);
			// Index 1 of the account array is sent as phone_num and index 2 is hashed as the
			// password, so both must be filled before run starts.
			url += "/taxi_passenger/query_share_car_friends.faces?phone_num=" + myApp.getAccount()[1];
			String password = MD5.makeMD5Str(myApp.getAccount()[2]); // 密码放在POST正文里，不进地址
			url += "&reservation_order_id=" + reservationOrderId;
			Message msg = new Message();
			// The code is raised step by step. It stays 3103 if execute throws, becomes 3102 once
			// any reply arrives, and becomes 3101 only after the list has been handed over. A JSON
			// error or an error/forbidden reply therefore leaves 3102.
			msg.what = 3103;
			try {
				HttpPost request = new HttpPost(url);
				request.setEntity(StreamUtil.passwordForm(password));
				String response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + response);
				response = response.trim();
				msg.what = 3102;
				if (!response.equals("error") && !response.equals("forbidden")) {
					JSONArray array = new JSONArray(response);
					ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < array.length(); i++) {
						// The limit -1 keeps trailing empty fields, so a row "5,9,,Li,0,300,"
						// still gives 7 fields with an empty one_sentence instead of being cut to
						// 6.
						String[] strArray = array.opt(i).toString().split(",", -1);
						// Rows with fewer than 7 fields are dropped silently; the others keep
						// their order from the reply.
						if (strArray.length < 7) {
							continue;
						}
						HashMap<String, String> detailMap = new HashMap<String, String>();
						detailMap.put("relation_p2p_id", strArray[0]);
						detailMap.put("passenger_id", strArray[1]);
						// An empty image_type is left out of the map entirely, so readers must
						// handle the key being absent rather than empty.
						if (!strArray[2].equals("")) {
							detailMap.put("image_type", strArray[2]);
						}
						detailMap.put("name", strArray[3]);
						detailMap.put("type", strArray[4]);
						detailMap.put("distance", strArray[5]);
						detailMap.put("one_sentence", strArray[6]);
						// The optional eighth field defaults to "" so every map has a label key;
						// fields after the eighth are ignored.
						detailMap.put("label", strArray.length > 7 ? strArray[7] : "");
						list.add(detailMap);
					}
					// Called on this worker thread, before the 3101 message is sent, so the
					// handler finds the list already set.
					activity.setListShareCarFriends(list);
					msg.what = 3101;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Sent after IOException and JSONException alike; other exceptions escape run and no
			// message is sent.
			activity.getHandler().sendMessage(msg);
		}
	}
}
