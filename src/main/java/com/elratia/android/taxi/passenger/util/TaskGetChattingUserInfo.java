/*
 * Fetches the profile of a chat partner by phone number and user type, stores it as a row in the
 * local contact_user table, and broadcasts so the chat list refreshes. There is no Handler; the
 * result can be seen only through the database and the broadcast. The database is opened only
 * after the reply has been parsed, so a failed request never touches it, and the finally block
 * closes whatever was opened.
 */
package com.elratia.android.taxi.passenger.util;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.androidpn.client.Constants;
import com.elratia.android.taxi.passenger.im.DatabaseHelper;
import com.elratia.android.taxi.passenger.im.ServiceIm;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取得新聊天对象的资料并存入本地联系人表 contact_user：
 * get_chatting_user_info.faces?phoneNum=&userType=
 * 回复 {"userId":n,"nickname":"…","gender":"…","imageType":"…"} → 存库 → 广播刷新聊天列表
 */
public class TaskGetChattingUserInfo implements Runnable, Constant {

	private ServiceIm serviceIm;
	private String phoneNum;
	private String userType;

	public TaskGetChattingUserInfo(ServiceIm serviceIm, String phoneNum, String userType) {
		this.serviceIm = serviceIm;
		this.phoneNum = phoneNum;
		this.userType = userType;
		Log.d("TAXI_PASSENGER", "Thread TaskGetChattingUserInfo started...");
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			HttpClient httpclient = new DefaultHttpClient();
			String url = serviceIm.getResources().getString(R.string.api_http_url);
			url += "/taxi_passenger/get_chatting_user_info.faces?phoneNum=" + phoneNum + "&userType=" + userType;
			Log.d("TAXI_PASSENGER", "url:" + url);
			DatabaseHelper helper = null;
			SQLiteDatabase db = null;
			try {
				HttpGet request = new HttpGet(url);
				String response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + response);
				// The reply must be a JSON object with a userId; without one, getInt throws
				// JSONException and nothing is stored.
				JSONObject obj = new JSONObject(response.trim());
				ContentValues contentValues = new ContentValues();
				contentValues.put(TABLE_USER_COL.USER_ID, obj.getInt("userId"));
				// The nickname falls back to the phone number. gender and imageType become empty
				// strings when absent.
				contentValues.put(TABLE_USER_COL.NICKNAME, obj.optString("nickname", phoneNum));
				contentValues.put(TABLE_USER_COL.USER_GENDER, obj.optString("gender"));
				contentValues.put(TABLE_USER_COL.USER_TYPE, userType);
				contentValues.put(TABLE_USER_COL.USER_PHONE_NUM, phoneNum);
				contentValues.put(TABLE_USER_COL.USER_IMAGE_TYPE, obj.optString("imageType"));
				helper = new DatabaseHelper(serviceIm, Constants.DB_NAME, Constants.DB_VERSION_NUM);
				db = helper.getWritableDatabase();
				// SQLiteDatabase.insert reports a failure by returning -1, not by throwing, so the
				// broadcast below is sent even when no row was added.
				db.insert("contact_user", null, contentValues);
				serviceIm.sendBroadcast2updateChatList();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Both are checked for null because an exception can come before either one is
				// assigned; the database is closed before its helper.
				if (db != null) {
					db.close();
				}
				if (helper != null) {
					helper.close();
				}
			}
		}
	}
}
