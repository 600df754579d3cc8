/*
 * Shows a help page in a WebView, loaded from the API base URL string resource plus a fixed news
 * path. A progress dialog is shown when loading starts and dismissed in onPageFinished. The back
 * key steps back through the WebView's history and closes the activity only when there is no
 * earlier page.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

public class HelpActivity extends Activity implements Constant, Handler.Callback {

	private MyApp myApp;

	private Handler handler;

	private LinearLayout backLayout;

	ProgressDialog dialog = null;

	private TextView tvTitle;

	private WebView web;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cur_version_info);
		myApp = (MyApp) this.getApplication();
		handler = new Handler(this);
		findViews();
		setListeners();

		setWebView();
	}

	private void findViews() {
		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText("\ufffd\ufffd\ufffd\ufffd");
		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		web = (WebView) findViewById(R.id.web);

	}

	private void setListeners() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 向主线程传递消息
	 * 
	 * @param what
	 *            传递的消息代码
	 */
	private void sendMsg(int what) {
		Message msg = new Message();
		msg.what = what;
		// Goes through the handler created in onCreate, so handleMessage runs on the UI thread.
		handler.sendMessage(msg);
	}

	public boolean handleMessage(Message msg) {
		int what = msg.what;
		// Returns false for every message.
		return false;
	}

	private void setWebView() {
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Checked for null because onPageFinished can fire for later pages, including ones
				// reached by goBack, and loadUrl is the only place that sets the dialog.
				if (dialog != null)
					dialog.dismiss();
			}
		});
		WebSettings ws = web.getSettings();
		// JavaScript is turned on for every page this WebView loads.
		ws.setJavaScriptEnabled(true);
		String urlPath = getResources().getString(R.string.api_http_url)
				+ "/taxi_passenger/newsShow.faces?newsId=1";

		System.out.println("urlPath:" + urlPath);
		loadUrl(urlPath);
	}

	/**
	 * 加载url
	 * 
	 * @param url
	 */
	public void loadUrl(String url) {
		if (web != null) {
			web.loadUrl(url);
			// The page loads asynchronously, so the dialog appears before onPageFinished can fire;
			// both run on the UI thread.
			dialog = ProgressDialog.show(this, null, "");
		}
	}

	// 设置回退
	// 覆盖Activity类的onKeyDown(int keyCode, KeyEvent event)方法
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Only BACK is consumed; other keys return false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackKey();
			ret = true;
		}
		return ret;
	}

	// 按返回键时的操作
	public void onBackKey() {
		// Stays inside the page history while there is an earlier page and finishes the activity
		// only from the first page.
		if (web.canGoBack()) {
			// 网页可回退时返回上一页
			web.goBack();
		} else {
			finish();
		}
	}

}
