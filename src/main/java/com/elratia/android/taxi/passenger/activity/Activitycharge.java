/*
 * Shows a server page under api_http_url/taxi_passenger/ in a WebView with a title bar. A subclass
 * overrides getPageTitle and getPageName to show a different page from the same path. The back key
 * steps through the WebView's history before it closes the screen.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.Constant;

/**
 * The fee scale (StatusFinishOrder's fee-scale link): the page
 * api_http_url/taxi_passenger/feeScale.html in a WebView, like CurVersionInfoActivity.
 */
public class Activitycharge extends Activity implements Constant {

	protected WebView web;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge);
		((TextView) findViewById(R.id.title)).setText(getPageTitle());
		((LinearLayout) findViewById(R.id.backLayout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		web = (WebView) findViewById(R.id.web);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to an external browser, which is what makes the back-key history useful.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(getResources().getString(R.string.api_http_url) + "/taxi_passenger/" + getPageName());
	}

	protected String getPageTitle() {
		return "收费标准";
	}

	protected String getPageName() {
		return "feeScale.html";
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes back one page while there is history; on the first page it falls through to
		// the default, which closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {
			web.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
