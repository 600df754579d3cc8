/*
 * Second step of password recovery: takes a new password, checks it and hashes it, then sends it
 * through UpdateUserInfoTask on a worker thread. Results reach handleMessage on the main-thread
 * handler. handleMessage closes the progress dialog for every code, shows a message and finishes
 * the activity on code 30006. The phone number comes from the "phoneNum" intent extra set by the
 * first step. ResetPassword sends that number together with passwordDesEncrypt through
 * ResetPasswordTask.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.custom_views.ClearEditText;
import com.elratia.android.taxi.passenger.task.ResetPasswordTask;
import com.elratia.android.taxi.passenger.task.UpdateUserInfoTask;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MD5Util;
import com.elratia.android.taxi.passenger.util.MyApp;

public class ForgetPasswordNextActivity extends Activity implements Constant,
		Handler.Callback {
	private LinearLayout backLayout;

	private TextView tvTitle;

	private ClearEditText passwordEdit;

	private Button submitBtn;

	private Handler handler;

	private String key, passwd;

	private GifView loadindGif;

	private MyApp myApp;

	private String passwordDesEncrypt;

	private String phoneNum;

	/**
	 * Shared worker slot; a new request interrupts a still-running previous one.
	 */
	Thread thread;

	public String getPasswordDesEncrypt() {
		return passwordDesEncrypt;
	}

	public void setPasswordDesEncrypt(String passwordDesEncrypt) {
		this.passwordDesEncrypt = passwordDesEncrypt;
	}

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password_next);
		myApp = (MyApp) this.getApplication();
		handler = new Handler(this);
		findViews();
		setListeners();
	}

	private void findViews() {
		tvTitle = (TextView) findViewById(R.id.title);
		submitBtn = (Button) findViewById(R.id.submitBtn);

		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		loadindGif = (GifView) findViewById(R.id.loadingGif);
		tvTitle.setText(getResources().getString(R.string.for_password_title));
		passwordEdit = (ClearEditText) findViewById(R.id.passwordEdit);
		// Null when the activity is started without the extra; ResetPassword refuses to run in
		// that case.
		phoneNum = this.getIntent().getStringExtra("phoneNum");
		manager = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
	}

	private void setListeners() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty input and input failing the pattern each show a toast; only a matching
				// password is hashed and sent.
				if (TextUtils.isEmpty(passwordEdit.getText())) {
					myApp.displayToast("");
				} else {
					// Anchored pattern of 6 to 20 word characters (letters, digits, underscore):
					// "abc12" (5 characters) and "abc-123" fail, "abc_123" passes.
					String regexPassword = "^[\\w]{6,20}$";

					String password = passwordEdit.getText().toString();
					if (!password.matches(regexPassword)) {
						myApp.displayToast("");
					} else {
						// Only the upper-case MD5 hex of the password is passed on; the plain text
						// stays in the field.
						password = MD5Util.getMD5String(password).toUpperCase();
						updatePassword(password);

					}

				}

			}
		});
	}

	/**
	 * 修改密码
	 * 
	 * @param password
	 */
	public void updatePassword(String password) {
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
		} else {
			// The dialog shown here is closed in handleMessage whatever result code comes back.
			loadindGif.setVisibility(View.VISIBLE);
			showProgressDialog();
			if (thread != null && thread.isAlive())
				thread.interrupt();
			thread = new Thread(new UpdateUserInfoTask(this, password,
					2));
			thread.start();
		}

	}

	/**
	 * 重置密码
	 */
	public void ResetPassword() {
		// Sends whatever passwordDesEncrypt holds at call time, as set through
		// setPasswordDesEncrypt, and shows neither loader nor dialog.
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));

		} else if (phoneNum == null) {
			myApp.displayToast("");

		} else {
			if (thread != null && thread.isAlive())
				thread.interrupt();
			thread = new Thread(new ResetPasswordTask(this, phoneNum,
					passwordDesEncrypt));
			thread.start();
		}
	}

	ProgressDialog dialog = null;

	protected void showProgressDialog() {
		dialog = ProgressDialog.show(ForgetPasswordNextActivity.this, null,
				"");
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				d.dismiss();
			}
		});

	}

	/**
	 * Null-safe, so the unconditional call at the top of handleMessage is harmless when no dialog
	 * is showing.
	 */
	protected void closeProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * A value equal to the hint is returned as is; any other value is rebuilt one fixed piece per
	 * character, and a null value throws at equals.
	 */
	protected String echoPassword(String value) {
		String passwordHint = getResources().getString(R.string.password_hint);
		// 当值不为提示语的时候进行转换
		if (!value.equals(passwordHint)) {
			String newStr = "";
			for (int i = 0; value != null && i < value.length(); i++) {
				newStr += "";
			}
			value = newStr;
		}

		return value;
	}

	protected void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	public boolean handleMessage(Message msg) {
		// Done before the switch so every result code, success or failure, ends the progress
		// dialog.
		closeProgressDialog();
		switch (msg.what) {
		case 10000:
			myApp.displayToast(Constant.SMresultEnum
					.getMsg(10000));

			break;
		case 20010:
			myApp.displayToast("");
			break;
		// Shows a toast and then closes this screen.
		case 30006: {
			myApp.displayToast("");
			this.finish();
			break;
		}
		default:
			myApp.displayToast(Constant.SMresultEnum.getMsg(msg.what));
			break;
		}
		return false;
	}

	InputMethodManager manager;

	public boolean onTouchEvent(MotionEvent event) {
		// On touch-down, hides the soft keyboard for the focused view if it has a window token.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (ForgetPasswordNextActivity.this.getCurrentFocus() != null) {
				if (ForgetPasswordNextActivity.this.getCurrentFocus()
						.getWindowToken() != null) {
					manager.hideSoftInputFromWindow(
							ForgetPasswordNextActivity.this.getCurrentFocus()
									.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
		return super.onTouchEvent(event);
	}

}
