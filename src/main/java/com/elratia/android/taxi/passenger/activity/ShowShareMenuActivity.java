/*
 * A small dialog-like screen that shows a ready-made invitation text. The share button passes that
 * text to whichever app the user picks, and the cancel button just closes the screen.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.Constant;

/**
 * Share menu of ShareInviteActivity: shows the invitation (the app's download link, as
 * EvaluationAddActivity shares it) and hands it to any app through Android's ACTION_SEND.
 */
public class ShowShareMenuActivity extends Activity implements Constant {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_menu_dialog);

		// Built once from the app_name and api_http_url resources; the same string is both
		// displayed and shared, so the two always match.
		final String content = "使用" + getResources().getString(R.string.app_name) + "打车：下载地址 "
				+ getResources().getString(R.string.api_http_url) + "/taxi_passenger/taxi_passenger_xingtu.apk";
		((TextView) findViewById(R.id.share_text)).setText(content);

		((Button) findViewById(R.id.shareBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
				intent.putExtra(Intent.EXTRA_TEXT, content);
				// createChooser shows the app picker every time instead of reusing a default app;
				// the menu finishes right after handing off.
				startActivity(Intent.createChooser(intent, "分享到"));
				finish();
			}
		});
		((Button) findViewById(R.id.cancelBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
