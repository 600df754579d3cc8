/*
 * Asks the server for the newest version on a worker thread and reports to the help screen's
 * Handler. run fetches the version JSON and compares its versionNo with this package's versionName
 * through isNewer. When the remote version is newer, it stores the download address in MyApp,
 * where getRemoteUpdateVersionAddress then returns it. The Context must be an ActivityHelp whose
 * Application is MyApp.
 */
package com.elratia.android.taxi.passenger.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Message;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityHelp;
import com.elratia.android.taxi.passenger.entity.Version;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查新版本：newest_version_no.faces 回复版本JSON（versionNo、downloadHttp…）
 * 比本机 versionName 新 → 记下下载地址 → 16；不比本机新 → 15；出错 → 27
 */
public class ChkNewEditionTask implements Runnable, Constant {

	private Context mContext;
	private ActivityHelp activityHelp;
	private MyApp myApp;

	public ChkNewEditionTask(Context mContext) {
		this.mContext = mContext;
		this.activityHelp = (ActivityHelp) mContext;
		this.myApp = (MyApp) activityHelp.getApplication();
		Log.d("TAXI_PASSENGER", "Thread ChkNewEditionTask started...");
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			HttpClient httpclient = new DefaultHttpClient();
			String url = mContext.getResources().getString(R.string.api_http_url);
			url += "/taxi_passenger/newest_version_no.faces";
			Log.d("TAXI_PASSENGER", "url:" + url);
			Message msg = new Message();
			// Kept for network, JSON and package lookup failures, and for a reply that contains
			// error.
			msg.what = 27;
			try {
				HttpGet request = new HttpGet(url);
				String response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:" + response);
				response = response.trim();
				// A reply with error anywhere in it counts as a failure without being parsed.
				if (response.indexOf("error") < 0) {
					Version version = new Version(new JSONObject(response));
					// versionName of this installed package, read at run time; a null name makes
					// isNewer report any remote version as newer.
					String localVersion = mContext.getPackageManager()
							.getPackageInfo(mContext.getPackageName(), 0).versionName;
					if (isNewer(version.getVersionNo(), localVersion)) {
						myApp.setRemoteUpdateVersionAddress(version.getDownloadHttp());
						msg.what = 16;
					} else {
						msg.what = 15;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			activityHelp.getHandler().sendMessage(msg);
		}
	}

	/**
	 * 按点分隔的数字逐段比较，例如 "1.10" 比 "1.9" 新
	 */
	private static boolean isNewer(String remote, String local) {
		if (remote == null) {
			return false;
		}
		if (local == null) {
			return true;
		}
		String[] r = remote.trim().split("\\.");
		String[] l = local.trim().split("\\.");
		// Missing parts count as 0, so 1.0 equals 1.0.0 and 1.0.1 is newer than 1.0.
		for (int i = 0; i < Math.max(r.length, l.length); i++) {
			int rv = i < r.length ? parseIntOrZero(r[i]) : 0;
			int lv = i < l.length ? parseIntOrZero(l[i]) : 0;
			if (rv != lv) {
				// The first part that differs decides: remote 1.10 against local 1.9 compares 10
				// with 9 and returns true.
				return rv > lv;
			}
		}
		return false;
	}

	private static int parseIntOrZero(String s) {
		try {
			// Non-digits are removed, so 3-beta reads as 3; an empty result, or one too large for
			// an int, throws and gives 0.
			return Integer.parseInt(s.replaceAll("\\D", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
