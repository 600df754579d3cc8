package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.FeedbackTask;
import com.elratia.android.taxi.passenger.util.MyApp;

/**
 * Feedback form (from ActivitySettings): the text goes out by FeedbackTask (feedback_url),
 * which posts 302 when sent, 301 when refused, 304 on a network error.
 */
public class ActivityFeedbacking extends Activity implements Constant, Handler.Callback {

	private MyApp myApp;
	private Handler handler;
	private EditText feedbackEdit;
	private ProgressDialog dialog;

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);
		feedbackEdit = (EditText) findViewById(R.id.feedbackEditText);

		((LinearLayout) findViewById(R.id.backLayout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.submitBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = feedbackEdit.getText().toString().trim();
				if (content.length() == 0) {
					myApp.displayToast("请填写反馈内容。");
					return;
				}
				if (!myApp.isNetworkAvailable()) {
					myApp.displayToast(getResources().getString(R.string.no_network));
					return;
				}
				dialog = ProgressDialog.show(ActivityFeedbacking.this, null, "正在发送…");
				new Thread(new FeedbackTask(ActivityFeedbacking.this, content)).start();
			}
		});
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		switch (msg.what) {
		case 302:
			myApp.displayToast("感谢您的反馈。");
			finish();
			break;
		case 304:
			myApp.displayToast("发送失败：网络不可用。");
			break;
		default:
			myApp.displayToast("发送失败，请重试。");
			break;
		}
		return false;
	}
}
