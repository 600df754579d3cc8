/*
 * Shows a news page in a WebView. The news id is taken from MyApp and saved back as the last seen
 * id. The URL is built from the api_http_url string resource plus the news path and the id. A
 * progress dialog is opened right after loading starts, and onPageFinished dismisses it. The back
 * key steps back through the WebView's history before it closes the activity.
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

public class NoticeActivity extends Activity implements Constant, Handler.Callback {
	private TextView tvTitle;
	private LinearLayout backLayout;
	
	private MyApp myApp;
	private Handler handler;
	private WebView web;

	ProgressDialog dialog = null;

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
		tvTitle.setText("");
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
		switch (msg.what) {
		}
		return false;
	}
	/**
	 * 设置web
	 */
	private void setWebView(){
		web.setWebViewClient(new WebViewClient(){
			/**
			 * 页面加载结束
			 */
            public void onPageFinished(WebView view, String url) {
            	// The check guards against a finish callback arriving while no dialog has been
            	// assigned. This callback runs for every page loaded in the view, including links
            	// the user follows.
            	if (dialog != null) {
    				dialog.dismiss();
    			}
            }
        });
		web.getSettings().setJavaScriptEnabled(true);
		String lastNewIds = myApp.getLastNewsId();
		// The stored last id must be a decimal integer string; otherwise parseInt throws
		// NumberFormatException and onCreate fails.
		int lastNewsIdInt = Integer.parseInt(lastNewIds);
		int curNewsId = myApp.getNewIds();
		// The id is written only when it changes. For example, with a stored "5" and a current 6,
		// "6" is stored.
		if(lastNewsIdInt!=curNewsId){
			myApp.setLastNewsId(curNewsId+"");
		}
		// For news id 6 this gives the resource base followed by
		// /taxi_passenger/newsShow.faces?newsId=6.
		String urlPath = getResources().getString(R.string.api_http_url) + "/taxi_passenger/newsShow.faces?newsId=" + curNewsId;
		System.out.println("urlPath:" + urlPath);
		loadUrl(urlPath);
	}
	/**
	 * 加载页面
	 * @param url
	 */
	public void loadUrl(String url) {
		if (web != null) {
			web.loadUrl(url);
			// The dialog is shown after loading starts, and onPageFinished dismisses it.
			dialog = ProgressDialog.show(this, null, "页面加载中，请稍后..");
		}
	}
	/**
	 * 监听物理返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Only the back key is consumed here. Every other key returns false without calling super,
		// so it is reported as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.onBackKey();
			ret = true;
		}
		return ret;
	}
	
	public void onBackKey() {
		// Pages reached by following links inside the view are stepped back through one at a time
		// before the activity closes.
		if (web.canGoBack()) {
			web.goBack();
		} else {
			this.finish();
		}
	}
	
}
