/*
 * Lets a passenger prove they own a phone number with an SMS code before going on to set a new
 * password. sendAuthCode and checkCode check the input, then start SendAuthCodeTask or
 * AuthenticatePhoneByCodeTask on a shared worker thread. Result codes come back through the
 * main-thread handler to handleMessage. Code 10002 starts the resend countdown and registers an
 * SMS content observer, which onPause removes. Code 10009 opens ForgetPasswordNextActivity with
 * the phone number. A one-second Timer is scheduled once in onCreate and ticks for the activity's
 * whole life, but only counts down while isRunning is set.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import com.elratia.android.taxi.passenger.androidpn.client.SmsContentServer;
import com.elratia.android.taxi.passenger.custom_views.ClearEditText;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.task.AuthenticatePhoneByCodeTask;
import com.elratia.android.taxi.passenger.task.SendAuthCodeTask;
import com.elratia.android.taxi.passenger.util.CommEnum;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.MyUtil;

import java.util.Timer;
import java.util.TimerTask;

public class ForgetPasswordActivity extends Activity implements Constant,
		Handler.Callback {
	private static final int REQUEST_LOGINING = 21;

	private LinearLayout backLayout;

	private TextView tvTitle;

	private ClearEditText phoneNumEdit, verificationEdit;

	private Button nextBtn, verificationBtn;

	private Handler handler;

	private String key, passwd;

	private GifView loadindGif;

	private MyApp myApp;

	private String passwordDesEncrypt;

	private String phoneNum;

	/**
	 * One worker-thread slot shared by sendAuthCode and checkCode; starting a request interrupts
	 * the previous thread if it is still alive, which only stops it if the task reacts to
	 * interruption.
	 */
	Thread thread;

	/**
	 * 限制发送验证码时间限制
	 */
	private int timeLimit = 60;
	/**
	 * 常量限制：发送验证码时间限制;
	 */
	private int LIMIT_COUNT = 60;

	public String getPasswordDesEncrypt() {
		return passwordDesEncrypt;
	}

	public void setPasswordDesEncrypt(String passwordDesEncrypt) {
		this.passwordDesEncrypt = passwordDesEncrypt;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Created with the activity and scheduled once in onCreate; both the back button and onDestroy
	 * cancel it, and a cancelled Timer cannot be scheduled again.
	 */
	Timer timer = new Timer();

	/**
	 * Gate for the countdown: set only when code 10002 arrives and cleared by the timer task at
	 * zero; both writers run on the UI thread, so no locking is needed.
	 */
	boolean isRunning = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password);
		myApp = (MyApp) this.getApplication();
		// Created in onCreate, so it is bound to the main looper; handleMessage therefore runs on
		// the UI thread and may touch views directly.
		handler = new Handler(this);

		// Views must be found before listeners are attached and before the first timer tick,
		// because the timer task writes to verificationBtn.
		findViews();
		setListeners();

		/**
		 * 启动倒计时时钟：每秒执行一次TimerTask
		 */
		timer.schedule(task, 1000, 1000);

	}

	private void findViews() {
		tvTitle = (TextView) findViewById(R.id.title);
		nextBtn = (Button) findViewById(R.id.nextBtn);

		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		loadindGif = (GifView) findViewById(R.id.loadingGif);
		verificationBtn = (Button) findViewById(R.id.verificationBtn);
		tvTitle.setText(getResources().getString(R.string.forget_password_title));
		phoneNumEdit = (ClearEditText) findViewById(R.id.phoneNumEdit);
		verificationEdit = (ClearEditText) findViewById(R.id.verificationEdit);

		// Pre-fills the number only when a passenger and their phone number are both known;
		// otherwise the field stays as laid out.
		Passenger curPassenger = myApp.getCurPassenger();
		if (curPassenger != null && curPassenger.getPhoneNum() != null) {
			phoneNumEdit.setText(curPassenger.getPhoneNum());
		}

		// onTouchEvent uses this manager to hide the keyboard.
		manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

	}

	private void setListeners() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onDestroy cancels the timer again; calling cancel on an already cancelled Timer
				// has no effect.
				finish();
				/**
				 * 清空时钟线程
				 */
				timer.cancel();
			}
		});

		verificationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendAuthCode();
			}
		});

		nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order (phone empty, phone format, code empty); the first failure
				// shows a toast and stops, and only input that passes all three reaches checkCode.
				if (TextUtils.isEmpty(phoneNumEdit.getText())) {
					myApp.displayToast("");
				} else {
					String phoneNum = phoneNumEdit.getText().toString();
					if (!MyUtil.isValidatePhoneNum(phoneNum)) {
						myApp.displayToast("");
					} else {
						if (TextUtils.isEmpty(verificationEdit.getText())) {
							myApp.displayToast("");
						} else {
							String verificationCode = verificationEdit.getText().toString();
							checkCode(phoneNum, verificationCode);
						}
					}
				}

			}
		});
	}

	/**
	 * 向服务器验证验证码，正确（10009）后跳转到忘记密码的下一步进行密码修改；
	 * 
	 * @param phoneNum
	 * @param verificationCode
	 */
	public void checkCode(String phoneNum, String verificationCode) {
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));

		} else {
			// The number is kept in a field because handleMessage hands it to the next screen on
			// code 10009.
			this.phoneNum = phoneNum;
			this.key = verificationCode;
			loadindGif.setVisibility(View.VISIBLE);
			if (thread != null && thread.isAlive())
				thread.interrupt();
			// The SM type is passed as a decimal string here, while sendAuthCode passes the same
			// value as an int.
			thread = new Thread(new AuthenticatePhoneByCodeTask(this, phoneNum, verificationCode,
					"forgetPassword", CommEnum.SMType.REGIST.getValueInt() + ""));
			thread.start();

		}
	}

	/**
	 * 发送验证码
	 */
	public void sendAuthCode() {
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
		} else {
			if (TextUtils.isEmpty(phoneNumEdit.getText())) {
				myApp.displayToast("");

			} else {
				String phoneNum = phoneNumEdit.getText().toString();
				if (!MyUtil.isValidatePhoneNum(phoneNum)) {
					myApp.displayToast("");
				} else {
					// The button is disabled before the request so repeated taps cannot send
					// several codes; code 10000 or the end of the countdown enables it again.
					verificationBtn.setEnabled(false);
					loadindGif.setVisibility(View.VISIBLE);
					if (thread != null && thread.isAlive())
						thread.interrupt();
					thread = new Thread(new SendAuthCodeTask(this, phoneNum,
							"forgetPassword", CommEnum.SMType.REGIST.getValueInt()));
					thread.start();

				}
			}

		}
	}

	ProgressDialog dialog = null;

	protected void showProgressDialog() {
		dialog = ProgressDialog.show(ForgetPasswordActivity.this, null,
				"");
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				d.dismiss();
			}
		});

	}

	/**
	 * Clears the field after dismissing, so repeated calls or calls with no dialog showing do
	 * nothing.
	 */
	protected void closeProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * A value equal to the password hint is returned as is; any other value is rebuilt one fixed
	 * piece per character. A null value throws at the equals call before the loop's null check is
	 * reached.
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
		// The observer is nulled so that registerContentObservers registers a fresh one the next
		// time code 10002 arrives; resuming alone does not register it again.
		if (smsContentObserver != null) {
			getContentResolver().unregisterContentObserver(smsContentObserver);
			smsContentObserver = null;
		}
	}

	public void onResume() {
		super.onResume();
	}

	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Hides the loader, shows the enum's message for this code and enables the send button
		// again.
		case 10000:
			loadindGif.setVisibility(View.INVISIBLE);
			this.closeProgressDialog();
			myApp.displayToast(Constant.SMresultEnum.getMsg(10000));
			verificationBtn.setEnabled(true);
			break;
		// Code sent: starts the countdown and begins watching SMS content.
		case 10002:
			myApp.displayToast("");
			loadindGif.setVisibility(View.INVISIBLE);
			/**
			 * 当发送短信成功的时候启动倒计时
			 */
			isRunning = true;
			// Stays disabled through the countdown; the timer task enables it when timeLimit
			// reaches zero.
			verificationBtn.setEnabled(false);

			registerContentObservers();
			break;
		// Finishes this step before starting the next screen, so going back from the next screen
		// does not return here.
		case 10009:
			this.closeProgressDialog();
			this.finish();
			Intent i = new Intent(this, ForgetPasswordNextActivity.class);
			i.putExtra("phoneNum", phoneNum);
			startActivity(i);
			break;
		// Any other code closes the dialog and shows the message the enum gives for it; the loader
		// stays visible.
		default:
			this.closeProgressDialog();
			myApp.displayToast(Constant.SMresultEnum.getMsg(msg.what));
			break;
		}
		// Returning false lets Handler.handleMessage run as well; a plain Handler does nothing
		// there.
		return false;
	}

	InputMethodManager manager;

	public boolean onTouchEvent(MotionEvent event) {
		// On touch-down with a focused view that has a window token, the soft keyboard is hidden.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (ForgetPasswordActivity.this.getCurrentFocus() != null) {
				if (ForgetPasswordActivity.this.getCurrentFocus().getWindowToken() != null) {
					manager.hideSoftInputFromWindow(
							ForgetPasswordActivity.this.getCurrentFocus()
									.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 给短信内容的ContentProvider注册监听器
	 */
	private void registerContentObservers() {
		// Registers only while no observer exists, so several 10002 results between pauses still
		// give one observer; it gets the handler and the code field.
		if (smsContentObserver == null) {
			smsContentObserver = new SmsContentServer(this, handler,
					verificationEdit);
			System.out.println("");
			Uri smsUri = Uri.parse("");
			// notifyForDescendants is true, so changes under child URIs also reach the observer.
			getContentResolver().registerContentObserver(smsUri, true,
					smsContentObserver);
		}
	}

	private SmsContentServer smsContentObserver;

	/**
	 * 开启倒计时任务TimerTask
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			// TimerTask runs on the Timer's own background thread, so the button and counter are
			// changed on the UI thread instead.
			runOnUiThread(new Runnable() { // UI thread

				@Override
				public void run() {
					if (isRunning) {
						// Starting at 60, the button shows 59, 58 and so on, one per second; at 0
						// the counter resets to LIMIT_COUNT, the flag clears and the button is
						// enabled.
						timeLimit--;
						verificationBtn.setText(timeLimit + "");
						if (timeLimit <= 0) {
							timeLimit = LIMIT_COUNT;
							isRunning = false;
							verificationBtn.setText("");
							verificationBtn.setEnabled(true);
						}
					}
				}
			});

		}
	};

}
