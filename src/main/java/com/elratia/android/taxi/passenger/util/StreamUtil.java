/*
 * Provides the HTTP helpers the tasks share. passwordForm builds a form entity that carries only
 * the password, for HttpClient posts. sendHttpClientPOSTRequestString4ReturnId turns a map into a
 * urlencoded body and hands it to post. It also turns every IOException into null, so callers test
 * for null instead of catching. post sends the body over HttpURLConnection and decodes the reply
 * with charsetOf, which reads the charset from the response Content-Type and falls back to the
 * request encoding. readStream collects the raw bytes.
 */
package com.elratia.android.taxi.passenger.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Stream and HTTP helpers.
 */
public class StreamUtil {

	private static final String TAG = LogUtil.makeLogTag(StreamUtil.class);
	/**
	 * Timeouts in milliseconds: 15 s to connect and 30 s between reads.
	 */
	static final int CONNECT_TIMEOUT = 15000;
	static final int READ_TIMEOUT = 30000;

	/** The form body (UTF-8) of an HttpPost that carries the password, so that it stays out of the URL. */
	public static UrlEncodedFormEntity passwordForm(String password) throws UnsupportedEncodingException {
		return new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("password", password)), "UTF-8");
	}

	/**
	 * POSTs the parameters as an application/x-www-form-urlencoded body (encoded with enc) and
	 * returns the response body, or null when the request fails or the status is not 200.
	 * A parameter whose value is null is sent without "=".
	 */
	public static String sendHttpClientPOSTRequestString4ReturnId(String url,
			Map<String, String> params, String enc) {
		// A null or empty enc becomes utf-8, both for encoding the parameters and for the charset
		// in the Content-Type header.
		if (enc == null || enc.length() == 0) {
			enc = "utf-8";
		}
		StringBuilder body = new StringBuilder();
		try {
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					// An entry with a null key is skipped entirely. Pairs come out in the map's
					// iteration order, which a HashMap does not fix.
					if (e.getKey() == null) {
						continue;
					}
					// '&' goes only between pairs. Example: a="1" and b=null give "a=1&b".
					if (body.length() > 0) {
						body.append('&');
					}
					body.append(URLEncoder.encode(e.getKey(), enc));
					if (e.getValue() != null) {
						body.append('=').append(URLEncoder.encode(e.getValue(), enc));
					}
				}
			}
			return post(url, body.toString(), enc);
		} catch (IOException e) {
			Log.e(TAG, "POST " + url + " failed: " + e);
			return null;
		}
	}

	/**
	 * POSTs an already encoded form body and returns the response body decoded with the
	 * response's charset (else enc). Throws on transport errors and on a status other than 200.
	 */
	static String post(String url, String formBody, String enc) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=" + enc);
			// The body is encoded with enc so that its bytes match the charset declared above.
			// Fixed-length streaming sends exactly that many bytes with a Content-Length instead
			// of buffering.
			byte[] data = formBody.getBytes(enc);
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(data);
				out.flush();
			} finally {
				out.close();
			}
			// Any status other than 200, even 201 or 204, throws here, so the public wrapper
			// returns null.
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP status " + status);
			}
			InputStream in = conn.getInputStream();
			try {
				return new String(readStream(in), charsetOf(conn.getContentType(), enc));
			} finally {
				in.close();
			}
		} finally {
			// disconnect sits in the outer finally, so it also runs when writing or the status
			// check throws.
			conn.disconnect();
		}
	}

	/** Reads the stream to its end. */
	public static byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Reads in 4096-byte chunks until read returns -1; the whole body is kept in memory.
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	/** The charset named in a Content-Type header, or def. */
	static String charsetOf(String contentType, String def) {
		if (contentType != null) {
			// Example: "text/html; Charset=\"GBK\"" yields the part Charset="GBK". Its lowercase
			// form starts with charset=, substring(8) cuts that prefix off, and the quotes are
			// removed, giving GBK. A charset= with an empty value goes on to the next part and,
			// failing that, to def.
			for (String part : contentType.split(";")) {
				String p = part.trim();
				if (p.toLowerCase().startsWith("charset=")) {
					String cs = p.substring(8).trim().replace("\"", "");
					if (cs.length() > 0) {
						return cs;
					}
				}
			}
		}
		return def;
	}
}
