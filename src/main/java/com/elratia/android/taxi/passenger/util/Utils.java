/*
 * Static helpers used by the avatar screens. They start camera and gallery intents, read a file as
 * Base64 text, and POST a form to get a JSON reply. Failures are turned into a small JSON object
 * whose "Result" field is network_error or server_error, and the toast helpers show messages.
 * doHttpPost checks connectivity before encoding and sending anything, so callers always get a
 * JSONObject back and can branch on its "Result" value.
 */
package com.elratia.android.taxi.passenger.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.elratia.android.taxi.passenger.R;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

/**
 * Helpers of the avatar screens: picture picking, Base64 upload, JSON POST and toasts.
 */
public class Utils {

	/**
	 * The log tag is built by LogUtil from this class.
	 */
	private static final String TAG = LogUtil.makeLogTag(Utils.class);
	/** "Result" of the JSON that doHttpPost gives when the network is down. */
	public static final String RESULT_NETWORK_ERROR = "network_error";
	/** "Result" of the JSON that doHttpPost gives when the request or the reply fails. */
	public static final String RESULT_SERVER_ERROR = "server_error";
	/**
	 * The side in pixels of the square that chooseFromGallery asks the picker to crop to.
	 */
	private static final int PHOTO_SIZE = 200;

	/** Opens the camera; the result intent carries the thumbnail Bitmap as extra "data". */
	public static void takePhoto(Activity activity, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		activity.startActivityForResult(intent, requestCode);
	}

	/** Picks a picture and crops it square; the result carries the Bitmap as extra "data". */
	public static void chooseFromGallery(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// Together with aspectX/aspectY 1:1, outputX/outputY and return-data, these extras ask the
		// picker for a square 200×200 bitmap returned inside the result intent.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", PHOTO_SIZE);
		intent.putExtra("outputY", PHOTO_SIZE);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, requestCode);
	}

	/** Picks a picture from the media store; the result's data Uri names it. */
	public static void chooseFromGalleryNoCrop(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * The file's bytes as Base64 text. A bare name is a file of the app's private storage
	 * (openFileInput), a path is read as it is. Null when it cannot be read.
	 */
	public static String File2StrByBase64AfterEncoded(Context context, String fileName) {
		InputStream in = null;
		try {
			// A name without the separator char is opened from private app storage and anything
			// else as a path: "avatar.png" uses openFileInput, while "/sdcard/a.png" uses
			// FileInputStream.
			if (fileName.indexOf(File.separatorChar) < 0) {
				in = context.openFileInput(fileName);
			} else {
				in = new FileInputStream(fileName);
			}
			// NO_WRAP gives one line with no line breaks, so the text can be sent as a single form
			// value.
			return Base64.encodeToString(StreamUtil.readStream(in), Base64.NO_WRAP);
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + fileName + ": " + e);
			return null;
		} finally {
			// The stream is closed on both success and failure; an error while closing is ignored
			// so it cannot replace the return value.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * POSTs the pairs as a UTF-8 form and returns the reply as JSON: {"Result":"network_error"}
	 * without network, {"Result":"server_error"} when the request fails or the reply is no JSON.
	 */
	public static JSONObject doHttpPost(Context context, String url, List<NameValuePair> pairs) {
		// Without an active connection nothing is encoded or sent.
		if (!isNetworkAvailable(context)) {
			return getNetworkErrorJson();
		}
		try {
			StringBuilder body = new StringBuilder();
			if (pairs != null) {
				for (NameValuePair p : pairs) {
					// Pairs are joined with '&' in list order; a null value yields a bare name,
					// e.g. (a,"1"),(b,null) gives "a=1&b".
					if (body.length() > 0) {
						body.append('&');
					}
					body.append(URLEncoder.encode(p.getName(), "UTF-8"));
					if (p.getValue() != null) {
						body.append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
					}
				}
			}
			String response = StreamUtil.post(url, body.toString(), "UTF-8");
			// The reply is trimmed first, so surrounding whitespace or a trailing newline does not
			// break parsing.
			return new JSONObject(response.trim());
		} catch (IOException e) {
			Log.e(TAG, "POST " + url + " failed: " + e);
		} catch (JSONException e) {
			Log.e(TAG, "reply of " + url + " is no JSON: " + e);
		}
		// Reached only after one of the two caught exceptions; the success path returns inside the
		// try.
		return resultJson(RESULT_SERVER_ERROR);
	}

	public static JSONObject getNetworkErrorJson() {
		return resultJson(RESULT_NETWORK_ERROR);
	}

	/**
	 * Builds the error reply shape shared by both failure results: an object with the single key
	 * "Result".
	 */
	private static JSONObject resultJson(String result) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("Result", result);
		} catch (JSONException e) {
			// a constant key cannot fail
		}
		return obj;
	}

	/**
	 * This is false when the ConnectivityManager service is missing, when there is no active
	 * network, or when it is not connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** A toast; duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1). */
	public static void toast(Context context, String text, int duration) {
		// Any duration other than LENGTH_LONG is shown short, e.g. 5 becomes LENGTH_SHORT.
		Toast.makeText(context, text,
				duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static void toastNetworkError(Context context) {
		toast(context, context.getString(R.string.network_not_available_hint), Toast.LENGTH_SHORT);
	}

	public static void toastServerError(Context context) {
		toast(context, "服务器异常，请稍后再试", Toast.LENGTH_SHORT);
	}
}
