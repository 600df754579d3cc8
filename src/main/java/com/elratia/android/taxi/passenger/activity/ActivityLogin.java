/*
 * Login screen with two modes, password and SMS verification code, switched by two tab buttons
 * that swap the visible layouts. Each request validates the input on the UI thread and then runs a
 * task on one shared background Thread field, with a progress dialog shown meanwhile. Results
 * arrive as numeric message codes on the Handler built with this activity as its callback, and
 * handleMessage turns them into toasts, a follow-up request or a jump to HomeActivity. A Timer
 * ticks every second from creation to destruction, but it only changes the resend button while
 * isRunning is set by a successful code send. That same event registers an SMS observer, which
 * onPause removes.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.androidpn.client.SmsContentServer;
import com.elratia.android.taxi.passenger.custom_views.ClearEditText;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.service.ServiceBdLocation;
import com.elratia.android.taxi.passenger.task.GetClientDetailTask;
import com.elratia.android.taxi.passenger.task.GetSysInfoTask;
import com.elratia.android.taxi.passenger.task.SendVerificationCodeTask;
import com.elratia.android.taxi.passenger.task.UserLoginCheckTask;
import com.elratia.android.taxi.passenger.task.UserLoginRegistCheckTask;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MD5Util;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.MyUtil;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityLogin extends Activity implements Constant, Handler.Callback {
	private static final int REQUEST_LOGINING = 21;
	private MyApp myApp;
	private LinearLayout backLayout;
	private Button backBtn;
	private Button loginBtn;
	private Button verficaionLoginBtn;
	private ClearEditText phoneNumEdit;
	private ClearEditText passwordEdit;
	private ClearEditText verificationEdit;
	private String phoneNum;
	/**
	 * Password value that UserLoginCheck sends on the second login pass. It is filled in only
	 * through the public setter, which code outside this class calls.
	 */
	private String passwordDesEncrypt;
	private TextView forgetPasswordText;
	private TextView registText;
	private SmsContentServer smsContentObserver;
	private Button passwdLoginBtn;
	private Button verificationLoginBtn;
	private TextView tvTitle;
	private LinearLayout passwordLayout;
	private LinearLayout verificationLayout;
	private Button verificationBtn;
	/**
	 * Seconds left before the code can be resent. It counts down from LIMIT_COUNT and is reset to
	 * it when it reaches zero.
	 */
	private int timeLimit = 60;
	private int LIMIT_COUNT = 60;
	private GestureDetector gestureDetector;
	private LinearLayout phoneLayout;
	private ImageView animationImage;

	public String getPasswordDesEncrypt() {
		return passwordDesEncrypt;
	}

	public void setPasswordDesEncrypt(String passwordDesEncrypt) {
		this.passwordDesEncrypt = passwordDesEncrypt;
	}

	/**
	 * Created in onCreate on the main thread with this activity as its Handler.Callback, so every
	 * message sent to it is handled by handleMessage on the UI thread.
	 */
	private Handler handler;

	public Handler getHandler() {
		return handler;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);
		findViews();
		setListeners();
		// The first tick comes after one second and then one comes every second. Ticks do nothing
		// until isRunning becomes true.
		timer.schedule(task, 1000, 1000);
		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	

	Timer timer = new Timer();
	boolean isRunning = false; // whether the verification code countdown is active
	final int RIGHT = 0;
	final int LEFT = 1;

	private void findViews() {
		this.tvTitle = (TextView) findViewById(R.id.title);
		this.backLayout = (LinearLayout) findViewById(R.id.backLayout);
		this.loginBtn = (Button) findViewById(R.id.loginBtn);
		this.verficaionLoginBtn = (Button) findViewById(R.id.verficaionLoginBtn);
		this.phoneNumEdit = (ClearEditText) findViewById(R.id.phoneNumEdit);
		this.passwordEdit = (ClearEditText) findViewById(R.id.passwordEdit);
		this.verificationEdit = (ClearEditText) findViewById(R.id.verificationEdit);
		this.forgetPasswordText = (TextView) findViewById(R.id.forgetPasswordText);
		this.registText = (TextView) findViewById(R.id.registText);
		this.passwdLoginBtn = (Button) findViewById(R.id.passwdLoginBtn);
		this.verificationLoginBtn = (Button) findViewById(R.id.verificationLoginBtn);
		this.passwordLayout = (LinearLayout) findViewById(R.id.passwordLayout);
		this.verificationLayout = (LinearLayout) findViewById(R.id.verificationLayout);
		this.verificationBtn = (Button) findViewById(R.id.verificationBtn);
		this.phoneLayout = (LinearLayout) findViewById(R.id.phoneLayout);
		this.animationImage = (ImageView) findViewById(R.id.animationImage);
		// Prefills the phone field. If there is a current passenger, its stored number is used. If
		// that passenger has no number, the device's line number is used instead, with every "+86"
		// removed. When no passenger exists at all, the field stays empty.
		Passenger curPassenger = myApp.getCurPassenger();
		if (curPassenger != null) {
			if (curPassenger.getPhoneNum() != null) {
				phoneNumEdit.setText(curPassenger.getPhoneNum());
				myApp.validBtn(verificationBtn);
				
			} else {
				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				System.out.println("\u83b7\u53d6\u672c\u5730\u624b\u673a\u53f7:"
						+ telephonyManager.getLine1Number());
				String loaclPhoneNum = telephonyManager.getLine1Number();
				if (!CommMethod.isEmpty(loaclPhoneNum)) {
					loaclPhoneNum = loaclPhoneNum.replace("+86", "");
					phoneNumEdit.setText(loaclPhoneNum);
					myApp.validBtn(verificationBtn);
				}
			}
		}
	}

	private void setListeners() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		passwdLoginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoPassword();
			}
		});
		verificationLoginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoVerification();
			}
		});
		loginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// PHONE NUM
				if (TextUtils.isEmpty(phoneNumEdit.getText())) {
					myApp.displayToast("\u8bf7\u8f93\u5165\u60a8\u7684\u624b\u673a\u53f7");
					return;
				}
				String phoneNum = phoneNumEdit.getText().toString();
				// PHONE NUMBER FORMAT
				if (!MyUtil.isValidatePhoneNum(phoneNum)) {
					myApp.displayToast("\u8bf7\u8f93\u5165\u6b63\u786e\u683c\u5f0f\u7684\u624b\u673a\u53f7");
					return;
				}

				// PASSWORD
				if (TextUtils.isEmpty(passwordEdit.getText())) {
					myApp.displayToast("\u8bf7\u8f93\u5165\u60a8\u7684\u767b\u5f55\u5bc6\u7801");
					return;
				}
				// Accepts 6 to 20 word characters (letters, digits, underscore). For example
				// "abc12" is rejected for being 5 long, and "abc 123" is rejected because of the
				// space.
				String regexPassword = "^[\\w]{6,20}$";
				String password = passwordEdit.getText().toString();
				if (!password.matches(regexPassword)) {
					myApp.displayToast("\u5bc6\u7801\u5fc5\u987b\u662f6~20\u4f4d\u5b57\u7b26");
					return;
				} else {
					// Only the MD5Util result, in upper case, is passed on to login. The plain
					// text is never sent.
					password = MD5Util.getMD5String(password).toUpperCase();
				}
				login(phoneNum, password);
			}
		});
		verficaionLoginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// PHONE NUM
				if (TextUtils.isEmpty(phoneNumEdit.getText())) {
					myApp.displayToast("\u8bf7\u8f93\u5165\u60a8\u7684\u624b\u673a\u53f7");
					return;
				}
				String phoneNum = phoneNumEdit.getText().toString();
				// PHONE NUMBER FORMAT
				if (!MyUtil.isValidatePhoneNum(phoneNum)) {
					myApp.displayToast("\u8bf7\u8f93\u5165\u6b63\u786e\u683c\u5f0f\u7684\u624b\u673a\u53f7");
					return;
				}
				// VERIFICATION
				if (TextUtils.isEmpty(verificationEdit.getText())) {
					myApp.displayToast("\u8bf7\u8f93\u5165\u60a8\u7684\u9a8c\u8bc1\u7801");
					return;
				}
				String verificationCode = verificationEdit.getText().toString();
				verficationLogin(phoneNum, verificationCode);
			}
		});

		forgetPasswordText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ActivityLogin.this,
						ForgetPasswordActivity.class);
				startActivity(i);
			}
		});
		registText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ActivityLogin.this,
						ActivityRegister.class);
				startActivity(i);
			}
		});

		verificationBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendAuthCode();
			}
		});
		this.phoneNumEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Checks only the length: exactly 11 characters enables the send-code button, and
				// any other length disables it. sendAuthCode still validates the format itself.
				if (s.length() == 11) {
					myApp.validBtn(verificationBtn);
				} else {
					myApp.invalidBtn(verificationBtn);
				}
			}
		});
		this.verificationEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	InputMethodManager manager;

	/**
	 * A touch-down that no child view consumes hides the soft keyboard of whichever view has
	 * focus.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				manager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Shared by all four request methods. Starting any new request interrupts a previous one that
	 * is still alive. That only sets the thread's interrupt flag, so the old task stops only if it
	 * checks for it.
	 */
	Thread thread;

	/**
	 * Checks the network and the phone number, then starts SendVerificationCodeTask. Its result
	 * comes back as code 10002 (sent) or 10000 (failed).
	 */
	public void sendAuthCode() {
		// network is available
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
			return;
		}

		// PHONE NUM
		if (TextUtils.isEmpty(phoneNumEdit.getText())) {
			myApp.displayToast("\u8bf7\u8f93\u5165\u60a8\u7684\u624b\u673a\u53f7");
			return;
		}
		String phoneNum = phoneNumEdit.getText().toString();
		// PHONE NUMBER FORMAT
		if (!MyUtil.isValidatePhoneNum(phoneNum)) {
			myApp.displayToast("\u8bf7\u8f93\u5165\u6b63\u786e\u683c\u5f0f\u7684\u624b\u673a\u53f7");
			return;
		}

		// Disabled before the request starts to block repeat sends. The countdown, or a failed
		// send, enables it again.
		verificationBtn.setEnabled(false);
		showProgressDialog();
		// Because the thread field is shared, this can interrupt a login that is still in
		// progress, not just an earlier code request.
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
		}
		thread = new Thread(new SendVerificationCodeTask(this, phoneNum));
		thread.start();
	}

	public void login(String phoneNum, String password) {
		// network is available
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
			return;
		}
		// Saved so that UserLoginCheck can resend the request for the same number when code 20000
		// arrives.
		this.phoneNum = phoneNum;
		showProgressDialog();
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
		}
		thread = new Thread(new UserLoginCheckTask(this, phoneNum, password));
		thread.start();
	}

	/**
	 * Second pass of the password login, triggered by code 20000. It reuses the saved phoneNum
	 * with passwordDesEncrypt. It opens no new dialog, so the one from login stays up until a
	 * final code closes it.
	 */
	public void UserLoginCheck() {
		// network is available
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
			return;
		}

		if (thread != null && thread.isAlive()) {
			thread.interrupt();
		}
		thread = new Thread(new UserLoginCheckTask(this, phoneNum,
				passwordDesEncrypt));
		thread.start();
	}

	/**
	 * Login by SMS code. Success is reported as 20004, and 710 reports a wrong code.
	 */
	public void verficationLogin(String phoneNum, String verificationCode) {
		// network is available
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
			return;
		}
		showProgressDialog();
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
		}
		thread = new Thread(new UserLoginRegistCheckTask(this, phoneNum,
				verificationCode));
		thread.start();
	}

	ProgressDialog dialog = null;

	protected void showProgressDialog() {
		// Each call replaces the field with a new dialog. Cancelling it with Back only dismisses
		// it; the background thread keeps running and its result is still handled.
		dialog = ProgressDialog.show(this, null, "\u6b63\u5728\u53d1\u9001\uff0c\u8bf7\u7a0d\u540e\u2026");
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}

		});
	}

	/**
	 * Clearing the field lets a second closing code, or a call with no dialog open, pass through
	 * without effect.
	 */
	protected void closeProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Masks a password with one dot per character unless it is the hint text.
	 */
	protected String echoPassword(String value) {
		// The hint text is returned unchanged. Any other value becomes one middle dot per
		// character, so "abc123" turns into six dots.
		String passwordHint = getResources().getString(R.string.password_hint);
		if (!value.equals(passwordHint)) {
			String newStr = "";
			for (int i = 0; value != null && i < value.length(); i++) {
				newStr += "\u00b7";
			}
			value = newStr;
		}
		return value;
	}

	/**
	 * Counts down the resend delay of the verification code button once per second.
	 */
	TimerTask task = new TimerTask() {

		@Override
		public void run() {
			// The Timer runs on its own thread, so changes to the button are sent to the UI
			// thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (isRunning) {
						// Starting from 60, the first tick shows 59. After 60 ticks the value
						// reaches 0, which ends the countdown and resets it to 60 for the next
						// send.
						ActivityLogin.this.timeLimit -= 1;

						verificationBtn.setText("\u83b7\u53d6\u4e2d"
								+ ActivityLogin.this.timeLimit);

						if (ActivityLogin.this.timeLimit <= 0) {

							ActivityLogin.this.timeLimit = ActivityLogin.this.LIMIT_COUNT;
							isRunning = false;

							verificationBtn.setText("\u91cd\u65b0\u83b7\u53d6");
							verificationBtn.setEnabled(true);

							myApp.validBtn(verificationBtn);
						}
					}
				}
			});
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Setting the field to null lets registerContentObservers register a new observer after
		// the next successful send.
		if (smsContentObserver != null)
			getContentResolver().unregisterContentObserver(smsContentObserver);
		smsContentObserver = null;
	}

	public void onResume() {
		super.onResume();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this the Timer thread would keep running and keep posting updates to views that
		// no longer exist.
		timer.cancel();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Codes 10000 and 10002 come from sending the code, 20000 to 20004 from the login steps,
		// and 706 to 710 are server errors. The error codes close the dialog and show a fixed
		// toast.
		switch (msg.what) {
		case 10002:
			closeProgressDialog();
			myApp.displayToast("\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001");
			// Starts the countdown ticks and keeps the button disabled until timeLimit reaches 0.
			isRunning = true;
			myApp.invalidBtn(verificationBtn);
			verificationBtn.setEnabled(false);
			registerContentObservers();
			break;
		case 10000:
			closeProgressDialog();
			myApp.displayToast("\u9a8c\u8bc1\u7801\u53d1\u9001\u5931\u8d25");
			// A failed send re-enables the button right away, because no countdown was started.
			verificationBtn.setEnabled(true);
			break;
		case 20000:
			UserLoginCheck();
			break;
		case 20001:
			closeProgressDialog();
			myApp.displayToast("\u5bc6\u7801\u5904\u7406\u9519\u8bef");
			break;
		case 20002:
			closeProgressDialog();
			// Finishing before starting HomeActivity with CLEAR_TOP keeps the login screen off the
			// back stack. Client details are then loaded in a separate thread.
			finish();
			new Thread(new GetClientDetailTask(this)).start();
			Intent intent = new Intent(this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case 706:
			closeProgressDialog();
			myApp.displayToast("\u5bc6\u7801\u9519\u8bef");
			break;
		case 709:
			closeProgressDialog();
			myApp.displayToast("\u8d26\u53f7\u65e0\u6548");
			break;
		case 707:
			closeProgressDialog();
			myApp.displayToast("\u8d26\u53f7\u4e0d\u5b58\u5728");
			break;
		case 710:
			closeProgressDialog();
			myApp.displayToast("\u8f93\u5165\u7684\u9a8c\u8bc1\u7801\u9519\u8bef");
			break;
			
		case 20004:
			// Verification-code login success. Besides opening HomeActivity, it starts loading
			// system info in the background and starts the ServiceBdLocation service.
			closeProgressDialog();
			finish();
			
			new Thread(new GetSysInfoTask(this)).start();
			
			System.out.println("login ok");
			// 页面跳转
			Intent i = new Intent(this, HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			startService(new Intent(this,ServiceBdLocation.class));
			break;
		}
		// Returning false lets the Handler's own handleMessage run after this one.
		return false;
	}

	private void setSelectButtonBgByPosition() {
		int screenWidth = 100;
		int left = (int) (screenWidth / 2.0) * 2;
		int right = screenWidth;
		int top = animationImage.getTop();
		int bottom = animationImage.getBottom();
		animationImage.layout(left, top, right, bottom);
	}

	/**
	 * RIGHT (0) switches to password mode and LEFT (1) to verification mode. Any other value is
	 * ignored.
	 */
	public void doResult(int action) {
		switch (action) {
		case RIGHT:
			gotoPassword();
			break;
		case LEFT:
			gotoVerification();
			break;
		}
	}

	/**
	 * Marks the password tab as selected and shows only the password field and loginBtn.
	 * gotoVerification does the exact reverse.
	 */
	public void gotoPassword() {
		passwdLoginBtn.setBackgroundResource(R.drawable.login_menu_select);
		passwdLoginBtn.setTextColor(getResources().getColor(R.color.normal));
		verificationLoginBtn.setBackgroundResource(R.drawable.login_menu);
		verificationLoginBtn
				.setTextColor(getResources().getColor(R.color.gray_color));
		tvTitle.setText(getResources().getString(R.string.login_passwd_title));
		passwordLayout.setVisibility(View.VISIBLE);
		loginBtn.setVisibility(View.VISIBLE);
		verificationLayout.setVisibility(View.GONE);
		verficaionLoginBtn.setVisibility(View.GONE);
	}

	public void gotoVerification() {
		passwdLoginBtn.setBackgroundResource(R.drawable.login_menu);
		passwdLoginBtn
				.setTextColor(getResources().getColor(R.color.gray_color));
		verificationLoginBtn
				.setBackgroundResource(R.drawable.login_menu_select);
		verificationLoginBtn.setTextColor(getResources().getColor(R.color.normal));
		tvTitle.setText(getResources().getString(
				R.string.verfication_passwd_title));
		passwordLayout.setVisibility(View.GONE);
		loginBtn.setVisibility(View.GONE);
		verificationLayout.setVisibility(View.VISIBLE);
		verficaionLoginBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Watches incoming SMS so the verification code can be filled in.
	 */
	private void registerContentObservers() {
		// The null check prevents a second registration while an observer is already active.
		// Passing true also reports changes under sub-paths of the SMS URI.
		if (smsContentObserver == null) {
			smsContentObserver = new SmsContentServer(this, handler,
					verificationEdit);
			System.out.println("\u6ce8\u518c\u76d1\u542c\u77ed\u4fe1");

			Uri smsUri = Uri.parse("content://sms/");

			getContentResolver().registerContentObserver(smsUri, true,
					smsContentObserver);
		}

	}
	
}
