/*
 * Background job that uploads a recorded audio file for the current passenger and passes the id
 * the server assigns back to the home screen. run reads the whole file into memory with readFile
 * and Base64-encodes it without line breaks. It posts the encoded audio with the passenger's
 * credentials and the file name through StreamUtil, and accepts only a reply of the form
 * ok,<digits>. The id is set on HomeActivity or HomeActivity_bak before the message is sent, so it
 * is already set when the handler processes 1379.
 */
package com.elratia.android.taxi.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.HomeActivity;
import com.elratia.android.taxi.passenger.activity.HomeActivity_bak;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 上传语音叫车的录音（AMR）：POST upload_voice.faces（phoneNum、password、fileName、strbase64）
 * 回复 ok,<语音文件编号（数字）>（同 newOrder 的 ok,<id>）→ setAudioFileID → 1379；error 或失败 → 10010
 */
public class UploadFileTask implements Runnable, Constant {
	Context mContext;
	MyApp myApp;
	Activity activity;
	private String filePath;

	public UploadFileTask(Context context, String filePath) {
		this.mContext = context;
		this.myApp = (MyApp) ((Activity) mContext).getApplication();
		this.activity = (Activity) context;
		this.filePath = filePath;
		Log.d("TAXI_PASSENGER", "Thread UploadFileTask started...");
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			Message msg = new Message();
			msg.what = 10010;
			// audioFileID stays null unless the reply matches, so the setter is called only after
			// a successful upload.
			String audioFileID = null;
			try {
				File file = new File(filePath);
				// NO_WRAP keeps the Base64 text on one line with no trailing newline (3 bytes
				// become 4 characters); the file is held in memory twice, once as bytes and once
				// as text.
				String strbase64 = Base64.encodeToString(readFile(file), Base64.NO_WRAP);
				Passenger curPassenger = myApp.getCurPassenger();
				String url = mContext.getResources().getString(R.string.api_http_url) + "/taxi_passenger/upload_voice.faces";
				Map<String, String> params = new HashMap<String, String>();
				params.put("phoneNum", curPassenger.getPhoneNum());
				params.put("password", curPassenger.getPassword());
				params.put("fileName", file.getName());
				params.put("strbase64", strbase64);
				Log.d("TAXI_PASSENGER", "url:" + url);
				String response = StreamUtil.sendHttpClientPOSTRequestString4ReturnId(url, params, "utf-8");
				Log.d("TAXI_PASSENGER", "response text:" + response);
				if (response != null) {
					response = response.trim();
					// The anchored pattern accepts only ok, followed by one or more digits:
					// "ok,42" passes and substring(3) yields "42", while "ok," or "ok,4a" keep
					// 10010.
					if (response.matches("^ok,\\d+$")) {
						audioFileID = response.substring(3);
						msg.what = 1379;
					}
				}
			} catch (IOException e) {
				// A missing or unreadable file throws before any request is made and is reported
				// as 10010; a null passenger is not caught here.
				e.printStackTrace();
			}
			if (activity instanceof HomeActivity) {
				if (audioFileID != null) {
					((HomeActivity) activity).setAudioFileID(audioFileID);
				}
				((HomeActivity) activity).getHandler().sendMessage(msg);
			} else if (activity instanceof HomeActivity_bak) {
				if (audioFileID != null) {
					((HomeActivity_bak) activity).setAudioFileID(audioFileID);
				}
				((HomeActivity_bak) activity).getHandler().sendMessage(msg);
			}
		}
	}

	/**
	 * Reads in 4 KB chunks until read returns -1, and closes the stream in finally even when a
	 * read throws.
	 */
	private static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
