/*
 * Registration screen that signs up with a phone number, an SMS verification code and a password.
 * The verification button calls sendAuthCode, which starts CheckPhoneExistTask on a worker thread.
 * Message 10002 then starts the resend countdown and watches incoming SMS through
 * SmsContentServer. The register button validates the form, hashes the password and starts
 * PhonePwdRegisterTask through saveRegist. Message 10009 then starts DesEncryptTask, and message
 * 20002 opens HomeActivity. The workers report back through getHandler() to handleMessage on the
 * UI thread. A once-a-second Timer drives the countdown on the verification button.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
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
import com.elratia.android.taxi.passenger.task.CheckPhoneExistTask;
import com.elratia.android.taxi.passenger.task.DesEncryptTask;
import com.elratia.android.taxi.passenger.task.PhonePwdRegisterTask;
import com.elratia.android.taxi.passenger.util.CommEnum;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MD5Util;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.MyUtil;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityRegister extends Activity implements Constant , Handler.Callback{
	private TextView tvTitle;
	private ClearEditText phoneNumEdit;
	private ClearEditText passwordEdit;
	private ClearEditText verificationEdit;
	private Button backBtn;
	private Button registBtn;
	private LinearLayout backLayout;
	private MyApp myApp;	
	private GifView loadindGif;
	private Handler handler;
	private String phoneNum;
	/**
	 * Set by saveRegist. passwd holds the uppercase MD5 hash, which desEncryptPassword later
	 * passes to DesEncryptTask.
	 */
	private String key;
	private String passwd;
	private String passwordDesEncrypt;
	
	/**
	 * Public accessors, so code outside this activity can read and write the encrypted password.
	 */
	public String getPasswordDesEncrypt() {
		return passwordDesEncrypt;
	}

	public void setPasswordDesEncrypt(String passwordDesEncrypt) {
		this.passwordDesEncrypt = passwordDesEncrypt;
	}

	/**
	 * A single shared worker slot. sendAuthCode, saveRegist and desEncryptPassword each interrupt
	 * the previous worker if it is still alive before replacing it.
	 */
	Thread thread;
	private static final int REQUEST_LOGINING = 21;
	private SmsContentServer smsContentObserver;
	private Button verificationBtn;
	/**
	 * timeLimit counts the seconds left before a code can be requested again; LIMIT_COUNT is the
	 * value it resets to.
	 */
	private int timeLimit = 60;
	private int LIMIT_COUNT = 60;
	
	/**
	 * Lets the background tasks, which receive this activity, post their result codes to
	 * handleMessage on the UI thread.
	 */
	public Handler getHandler() {
		return handler;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);
		findViews();
		setListeners();
		// The timer ticks every second from creation on, but a tick does nothing until message
		// 10002 sets isRunning.
		timer.schedule(task, 1000,1000);
		manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
	}
	InputMethodManager manager;
	private void findViews() {
		tvTitle = (TextView) findViewById(R.id.title);
		backBtn = (Button) findViewById(R.id.btn);
		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		registBtn = (Button) findViewById(R.id.registBtn);
		loadindGif = (GifView) findViewById(R.id.loadingGif);
		verificationBtn = (Button) findViewById(R.id.verificationBtn);
		
		tvTitle.setText(getResources().getString(R.string.regist_title));
		phoneNumEdit = (ClearEditText) findViewById(R.id.phoneNumEdit);// 客户账号
		passwordEdit = (ClearEditText) findViewById(R.id.passwordEdit);// 客户密码
		verificationEdit = (ClearEditText) findViewById(R.id.verificationEdit);// 验证码
		
	}
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
	
	private void setListeners() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				// Stops the countdown ticks. onDestroy cancels the timer again, and a second
				// cancel has no effect.
				timer.cancel();
			}
		});
		
		verificationBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendAuthCode();
			}
		});

		registBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Checks run in a fixed order (phone present, phone valid, code present, password
				// present, password format), and the first failure shows a toast and stops.
				if (TextUtils.isEmpty(phoneNumEdit.getText())) {
					myApp.displayToast("");
					return;
				} else {
					String phoneNum = phoneNumEdit.getText().toString();
					if (!MyUtil.isValidatePhoneNum(phoneNum)) {
						myApp.displayToast("");
						return;
					}else{
						if (TextUtils.isEmpty(verificationEdit.getText())) {
							myApp.displayToast("");
							return;
						} else {
								if (TextUtils.isEmpty(passwordEdit.getText())) {
									myApp.displayToast("");
									return;
								}else{
									// Accepts 6 to 20 letters, digits or underscores: "abc_123"
									// passes, while "abc12" (5 characters) and "abc-1234" fail.
									String regexPassword ="^[\\w]{6,20}$";
									String password = passwordEdit.getText().toString();
									if (!password.matches(regexPassword)) {
										myApp.displayToast("");
										return;
									}else{
										String verificationCode = verificationEdit.getText().toString();
										// Only the uppercase MD5 hex of the password leaves this
										// listener.
										password = MD5Util.getMD5String(password).toUpperCase();
										saveRegist(phoneNum, verificationCode, password);
									}
								}
						}
					}
				}
			}
		});
		
		
	}
	/**
	 * Needs a network connection and a valid phone number. It then shows the loading gif and
	 * disables the button until a handler case or the countdown enables it again. It also stores
	 * the number in phoneNum and checks it with CheckPhoneExistTask for "regist" with the REGIST
	 * SMS type.
	 */
	public void sendAuthCode(){
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
		} else if (TextUtils.isEmpty(phoneNumEdit.getText())) {
			myApp.displayToast("");
			return;
		} else {
			String phoneNum = phoneNumEdit.getText().toString();
			if (!MyUtil.isValidatePhoneNum(phoneNum)) {
				myApp.displayToast("");
				return;
			}else{
				loadindGif.setVisibility(View.VISIBLE);
				verificationBtn.setEnabled(false);
				if (thread != null && thread.isAlive()) {
					thread.interrupt();
				}
				this.phoneNum  = phoneNum;
				thread = new Thread(new CheckPhoneExistTask(this,phoneNum,"regist",CommEnum.SMType.REGIST.getValueInt()));
				thread.start();
			}
		}
	}
	/**
	 * Stores the number, code and hashed password in fields for later steps, then shows both the
	 * gif and the progress dialog before starting PhonePwdRegisterTask.
	 */
	public void saveRegist(String phoneNum,String verificationCode,String password){
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
		} else {
			this.phoneNum = phoneNum;
			key = verificationCode;
			passwd = password;
			loadindGif.setVisibility(View.VISIBLE);
			showProgressDialog();
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
			thread = new Thread(new PhonePwdRegisterTask( this,phoneNum, password, verificationCode));
			thread.start();
		}
	}
	/**
	 * Triggered by message 10009. It relies on saveRegist having already stored the hash in
	 * passwd.
	 */
	public void desEncryptPassword(){
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
		} else {
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
			thread = new Thread(new DesEncryptTask( this, passwd , "regist"));
			thread.start();
		}
	}
	/**
	 * Handles message 20000. When the network is available, nothing further happens here.
	 */
	public void PhonePwdRegister(){
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
		}
	}
	
	ProgressDialog dialog = null;
	/**
	 * 显示progress进度
	 */
	protected void showProgressDialog() {
		// Cancelling with the back key only dismisses the dialog. The field keeps its reference
		// and the worker keeps running.
		dialog = ProgressDialog.show(this, null, "");
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 关闭progress进度
	 */
	protected void closeProgressDialog() {
		// The null check lets handler cases call this whether or not a dialog was shown, for
		// example 30003 after sendAuthCode, which never shows one.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * @param value
	 *            输入框里面的值
	 * @return 返回加密的输入框的值
	 */
	protected String echoPassword(String value) {
		String passwordHint = getResources().getString(R.string.password_hint);
		if (!value.equals(passwordHint)) {
			String newStr = "";
			for (int i = 0; (value != null && i < value.length()); i++) {
				newStr = newStr + "";
			}
			value = newStr;
		}
		return value;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters the SMS observer and clears the field, so registerContentObservers can
		// register a fresh one after the next 10002.
		if (smsContentObserver != null) {
			getContentResolver().unregisterContentObserver(smsContentObserver);
			smsContentObserver = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 701 means the login succeeded. 705 closes quietly with no toast. Every other code shows
		// a toast, with separate branches for 704, 706 and 707.
		if (requestCode == REQUEST_LOGINING) {
			if (resultCode == 701) {// 登录成功
				String[] account= myApp.getAccount();
				Drawable d;
				// account[5] holds an avatar file path. When it is empty, a default male or female
				// drawable is chosen from account[3] through MyUtil.isMale.
				if(account[5].equals("")){
					if(!MyUtil.isMale(account[3])){
						d = getResources().getDrawable(R.drawable.female);
					}else
						d = getResources().getDrawable(R.drawable.male);
				}else{
					Log.d("", ""+account[5]);
					Bitmap bitmap = BitmapFactory.decodeFile(account[5]);
					@SuppressWarnings("deprecation")
					BitmapDrawable bd = new BitmapDrawable(bitmap);
					d = bd;
				}
				if (d != null)
					myApp.setDrawableOutGoing(d);
				finish();
			}else if(resultCode != 705){
				if(resultCode == 704){
					myApp.displayToast("");
				}else if(resultCode == 706){
					myApp.displayToast("");
				}else if(resultCode == 707){
					myApp.displayToast("");
				}else{
					myApp.displayToast("");
				}
			}
		}
	}
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 10000:
			loadindGif.setVisibility(View.INVISIBLE);
			closeProgressDialog();
			myApp.displayToast(SMresultEnum.getMsg(10000));
			break;
		// The code was sent: the button greys out, isRunning starts the timer countdown, and an
		// SMS observer is attached to the verification field.
		case 10002:
			loadindGif.setVisibility(View.INVISIBLE);
			myApp.displayToast("");
			verificationBtn.setBackgroundResource(R.color.gray_color);
			verificationBtn.setEnabled(false);
			isRunning = true;
			registerContentObservers();//注册监听验证码
			break;
		case 10009:
			desEncryptPassword();
			break;
		case 20000:
			PhonePwdRegister();
			break;
		case 20001:
			loadindGif.setVisibility(View.INVISIBLE);
			closeProgressDialog();
			myApp.displayToast("");
			break;
		case 20002:
			loadindGif.setVisibility(View.INVISIBLE);
			closeProgressDialog();
			myApp.displayToast("");
			finish();
			// Finishes first, then opens HomeActivity with CLEAR_TOP. If HomeActivity is already
			// in the task, the activities above it are removed.
			Intent i = new Intent(this, HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		case 30002:
			loadindGif.setVisibility(View.INVISIBLE);
			closeProgressDialog();
			myApp.displayToast(USresultEnum.getMsg(30002));
			break;
		case 30003:
			// Of the cases here, only this one enables verificationBtn again, so the user can
			// retry after sendAuthCode disabled it.
			loadindGif.setVisibility(View.INVISIBLE);
			verificationBtn.setEnabled(true);
			closeProgressDialog();
			myApp.displayToast(USresultEnum.getMsg(30003));
			break;
		case 30004:
			loadindGif.setVisibility(View.INVISIBLE);
			closeProgressDialog();
			myApp.displayToast(USresultEnum.getMsg(30004));
			break;
		case 30017:
			loadindGif.setVisibility(View.VISIBLE);
			myApp.displayToast("");
			break;
		default:
			// Any code not listed gets its text from SMresultEnum by the same code.
			closeProgressDialog();
			myApp.displayToast(SMresultEnum.getMsg(msg.what));
			break;
		}
		return false;
	}
	private void registerContentObservers() {
        // Registers at most one observer while the field is non-null; onPause clears it.
        if (smsContentObserver == null) {
            smsContentObserver = new SmsContentServer(this, handler,verificationEdit);
            System.out.println("");
            Uri smsUri = Uri.parse("");
            getContentResolver().registerContentObserver(smsUri, true, smsContentObserver);
        }
    }

	Timer timer = new Timer();
	boolean isRunning = false;
	/** 任务生成 */
	TimerTask task = new TimerTask() {
		public void run() {
			// The timer thread only schedules the tick. timeLimit, isRunning and the button are
			// changed on the UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (isRunning) {
						timeLimit--;
						verificationBtn.setText(""+timeLimit);
						// Starting from 60, the 60th tick reaches 0. timeLimit then resets to
						// LIMIT_COUNT, the countdown stops, and the button is enabled again with
						// its yellow style.
						if(timeLimit<=0){
							timeLimit = LIMIT_COUNT;
							isRunning = false;
							verificationBtn.setText("");
							verificationBtn.setEnabled(true);
							verificationBtn.setBackgroundResource(R.drawable.yellow_btn_style);
						}
					}
				}
			});
		}
	};
}
