/*
 * Content observer that fills a verification code field from the newest SMS in the inbox. On every
 * change notification it queries the inbox, newest first, and takes the first standalone 4-digit
 * number from that message. Then it writes the number into the field on the UI thread.
 */
package com.elratia.android.taxi.passenger.androidpn.client;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Watches the SMS store while a verification code is awaited: when an SMS arrives, the first
 * 4-digit number of the newest received message is put into the code field.
 */
public class SmsContentServer extends ContentObserver {

	private static final String LOGTAG = LogUtil.makeLogTag(SmsContentServer.class);
	private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");
	/** A verification code is 4 digits (MyUtil.isValidateCode), not part of a longer number. */
	private static final Pattern CODE = Pattern.compile("(?<!\\d)(\\d{4})(?!\\d)");

	private final Activity activity;
	private final EditText codeEdit;

	public SmsContentServer(Activity activity, Handler handler, EditText codeEdit) {
		// The handler decides which thread onChange runs on.
		super(handler);
		this.activity = activity;
		this.codeEdit = codeEdit;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		// The provider is read on the observer's thread, before anything touches the UI.
		final String code = readNewestCode();
		// No code found or no field to fill means the change is ignored.
		if (code == null || codeEdit == null) {
			return;
		}
		// EditText may only be changed on the UI thread, whichever thread delivered onChange.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				codeEdit.setText(code);
				// Puts the caret after the inserted code.
				codeEdit.setSelection(code.length());
			}
		});
	}

	private String readNewestCode() {
		Cursor cursor = null;
		try {
			// Only the body column is read, sorted by date descending, so the first row is the
			// newest received message.
			cursor = activity.getContentResolver().query(SMS_INBOX,
					new String[] { "body" }, null, null, "date desc");
			if (cursor != null && cursor.moveToFirst()) {
				String body = cursor.getString(cursor.getColumnIndex("body"));
				if (body != null) {
					Matcher m = CODE.matcher(body);
					// For example, "code 1234, valid 5 minutes" gives "1234", while "12345" has no
					// match because of the lookarounds.
					if (m.find()) {
						return m.group(1);
					}
				}
			}
		} catch (RuntimeException e) {
			// no SMS permission or no SMS provider
			Log.w(LOGTAG, "cannot read SMS: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// No inbox access, an empty inbox or no 4-digit number all end up here.
		return null;
	}
}
