/*
 * Shows the settings screen: a toggle that stores the notification sound preference in MyApp, and
 * rows that open the city download and saved-address screens. findViews restores the toggle from
 * MyApp before setListeners attaches its listener. The Handler callback and the progress-dialog
 * helpers work together only so that any message posted to the Handler closes the dialog.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

/**  我的设置 */
public class MySettingActivity extends Activity implements Constant ,Handler.Callback{

	private LinearLayout backLayout,commonAddressLayout;

	private LinearLayout downloadLayout;


	/**
	 * Created in onCreate with this activity as its callback and exposed through getHandler.
	 */
	private Handler handler;
 
	 private ToggleButton slideSwitch;
	 
	 private MyApp myApp;

	private TextView tvTitle;
	
	Thread thread;

	ProgressDialog dialog = null;

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_setting);
		
		myApp = (MyApp) this.getApplication();
		// 声明并实例化handler用于UI线程的消息处理
		handler = new Handler(this); // 一定要加上，不加不能处理消息

		findViews();

		setListeners();
	}



	private void findViews() {

		tvTitle = (TextView) findViewById(R.id.title);
		backLayout = (LinearLayout) findViewById(R.id.backLayout);

		
		downloadLayout=(LinearLayout) findViewById(R.id.downloadLayout);
		
		commonAddressLayout=(LinearLayout) findViewById(R.id.commonAddressLayout);//我的地址
		
		tvTitle.setText(getResources().getString(R.string.my_setting_title));//我的设置
		
		
		slideSwitch= (ToggleButton) findViewById(R.id.slideSwitch);//开关按钮 

		// Runs before setListeners registers the change listener, so restoring the saved state
		// does not call setSoundOnOff.
		slideSwitch.setChecked(myApp.getSoundOnOff());//设置是否打开提示音
		
	}

	
	
	private  View.OnClickListener backListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener downloadListener=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i=new Intent(MySettingActivity.this,DownloadCityActivity.class);

			startActivity(i);
		}
	};

	private View.OnClickListener commonAddressListener=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i=new  Intent(MySettingActivity.this,MyAddressActivity.class);
			startActivity(i);
		}
	};
	

	private void setListeners() {
		backLayout.setOnClickListener(backListener);
		
		downloadLayout.setOnClickListener(downloadListener);
		
		commonAddressLayout.setOnClickListener(commonAddressListener);
		
		slideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Every change is written straight to MyApp; the screen has no separate save step.
				myApp.setSoundOnOff(isChecked);
				
			}
		});

	}


	/**
	 * 提交前的处理
	 */
	protected void showProgressDialog() {	

		dialog = ProgressDialog.show(MySettingActivity.this, null, "\ufffd\ufffd\ufffd\u06b7\ufffd\ufffd\u0363\ufffd\ufffd\ufffd\ufffd\u053a\ufffd");

		dialog.setCancelable(true);
		// Cancelling only dismisses the dialog; unlike the score screen, the activity stays open.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				dialog.dismiss();
			}
		});

	}

	/**
	 * 关闭处理框
	 */
	protected void closeProgressDialog() {			

		// The null check and reset make repeated calls harmless.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		
	}



	@Override
	public boolean handleMessage(Message msg) {
		// Any message, whatever its what code, just closes the dialog, and the method returns
		// false so the message is not consumed.
		closeProgressDialog();
			
		int what = msg.what;
			
		return false;
	}



	

}
