/*
 * Performs one static, blocking POST over HttpURLConnection and returns the trimmed body. Any
 * IOException or non-200 status becomes the string "error" instead, so callers compare strings and
 * never see an exception.
 */
package com.elratia.android.taxi.passenger.task;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a query to the api_https_url endpoint (HTTPS or plain HTTP, whatever the URL names).
 */
public class HttpsUtil {

	private static final String TAG = "TAXI_PASSENGER_HttpsUtil";

	/**
	 * POSTs the query (already in k=v&amp;k=v form) as a form body to url and returns the
	 * trimmed response body; on any failure or a status other than 200 it returns "error".
	 */
	public static String sendHttpsReturnString(String url, String query) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// The 15 s connect and 30 s read limits bound how long the calling thread blocks;
			// because the call blocks, it belongs off the Android main thread.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");
			byte[] data = (query == null ? "" : query).getBytes("UTF-8");
			// The Content-Length equals the UTF-8 byte count: "a=1&b=é" has 7 chars but sends 8
			// bytes, and a null query sends an empty body of length 0.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(data);
			} finally {
				out.close();
			}
			// Any status other than exactly 200, including other 2xx codes, returns "error"
			// without reading a body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "status " + conn.getResponseCode() + " from " + url);
				return "error";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					bos.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			return new String(bos.toByteArray(), "UTF-8").trim();
		} catch (IOException e) {
			Log.e(TAG, "request to " + url + " failed: " + e);
			return "error";
		} finally {
			// disconnect runs on every exit path, including the early "error" returns.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
