/*
 * Invite-sharing screen that shows a looping loading GIF and a title bar with its right-hand text
 * hidden. Tapping the share button, bound as rechargeBtn, opens ShowShareMenuActivity, and the
 * back row finishes the screen. onCreate binds the views in findViews before setListeners attaches
 * the click handlers to them. A Handler is created with this activity as its callback, and
 * handleMessage returns false for every message.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

public class ShareInviteActivity extends Activity implements Handler.Callback, Constant {
	

	MyApp myApp;

	
	Handler handler;
	
	ColorStateList main_font_color, white_color;


	private LinearLayout backLayout;
	TextView rightTv;
	TextView creditTv;
	TextView tvTitle;

	private Button rechargeBtn;
	private GifView loadingGif;
	
	Thread thread;

	
	public Handler getHandler() {
		return this.handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_invite);
		myApp = (MyApp) getApplication();
		// Messages sent to this handler reach handleMessage, which returns false so Handler's own
		// processing runs too.
		handler = new Handler(this);
		findViews();
		setListeners();
	}
	
	private void findViews() {
		// Two color state lists are loaded from resources: the main font color and the "normal"
		// color.
		main_font_color = getResources().getColorStateList(
				R.color.main_font_color);
		white_color = getResources().getColorStateList(
				R.color.normal);
		

		
		loadingGif = (GifView) findViewById(R.id.loadingGif);
		// The GIF is loaded from a drawable resource as soon as the view is bound.
		loadingGif.setGifImage(R.drawable.loading);

		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText("");
	   rightTv = (TextView)findViewById(R.id.rightTv);
	   rightTv.setVisibility(View.GONE);
		rechargeBtn = (Button) findViewById(R.id.rechargeBtn);
		backLayout = (LinearLayout) findViewById(R.id.backLayout);

	}

	private void setListeners() {

		rechargeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The menu is opened with startActivity rather than for a result, so its closing
				// never reaches onActivityResult here.
				Intent i = new Intent(ShareInviteActivity.this, ShowShareMenuActivity.class);
				startActivity(i);


			}
		});
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}

	/**
	 * Only request code 1376 with RESULT_OK reaches the login check, and every other code falls
	 * through to default.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1376:
			if (resultCode == RESULT_OK) {
				if (myApp.isLogin()) {


				}
			}

			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Returns false for every message, leaving handling to the Handler's default path.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}
	

	
	
}
