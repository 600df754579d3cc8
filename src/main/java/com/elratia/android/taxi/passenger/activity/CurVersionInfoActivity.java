/*
 * Shows the server's version-info page in a WebView with JavaScript enabled. A progress dialog
 * covers the load, and the WebViewClient dismisses it when a page finishes. The back key steps
 * back through the WebView's history and finishes the activity only when there is nothing to go
 * back to. handleMessage ignores every code sendMsg could post.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

public class CurVersionInfoActivity extends Activity implements Constant,Handler.Callback{

	private TextView tvTitle;
	private WebView web;
	private LinearLayout backLayout;
	private Handler handler;
	private MyApp myApp;
	ProgressDialog dialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.cur_version_info);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);
		findViews();
		setListeners();
		setWebView();
	}

	private void findViews() {

		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(this.getResources().getString(R.string.cur_version_info_title));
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

	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	@Override
	public boolean handleMessage(Message msg) {
		int what = msg.what;
		return false;
	}
	private void setWebView() {
		web.setWebViewClient(new WebViewClient() {
			
	         // Runs for every finished page, including links followed inside the WebView. Only the
	         // dialog from loadUrl is ever dismissed, since later pages open none.
	         public void onPageFinished(WebView view,String url) {
	             //页面加载完毕，取消进度提示Dialog
	             if (dialog != null)
	                 dialog.dismiss();
			}
	     });
		web.getSettings().setJavaScriptEnabled(true);
		String urlPath=getResources().getString(R.string.api_http_url)+"/taxi_passenger/versionInfo.html";
		loadUrl(urlPath);
	}

	/**
	 * setWebView installs the client before calling this, so onPageFinished can close the dialog
	 * shown here. Showing it after loadUrl works because the page finishes later on the UI thread.
	 */
	public void loadUrl(String url) {
		if (web != null) {
			web.loadUrl(url);
			dialog = ProgressDialog.show(this, null, "页面加载中，请稍后..");
	     }
	}
	/* 捕捉返回事件按钮 
	* 因为此Activity调用对象是WebView，所以不能直接监听Back按钮事件，要不然整个Activity会被Finish掉
	* 所以我们按键要间接监听，监听WebView内容，如果WebView可以返回，那么就返回。 
	* 
	*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key so the default finish does not run. Other keys
		// return false and are passed on unhandled.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			onBackKey();
			return true;
		}
		return false;
	}
	
	public void onBackKey(){
		 if (web.canGoBack()){
			 web.goBack();
		 }else{
			 finish();
		 }
	}
}
