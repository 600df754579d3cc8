/*
 * Shows the passenger's record menu: the back entry closes the screen, the history entry opens
 * MyOrderHistoryListActivity, and the statistics entry opens Activitycarstatistics. A Handler with
 * this activity as its callback is created in onCreate and exposed through getHandler, and each
 * message it receives only closes the progress dialog.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

/**
 * 我的订单
 *
 */
public class MyRecordActivity extends Activity implements Constant,Handler.Callback {
	private LinearLayout backLayout; 
	private LinearLayout logoutLayout;
	private LinearLayout myHistoryOrderLayout;
	private LinearLayout statisticsLayout;  
	/** 手机号 */
	private TextView phoneNumText;
	
	private TextView tvTitle;
	private MyApp myApp;
	
	Thread thread;
	ProgressDialog dialog = null;
	/**
	 * Null until onCreate creates it, so getHandler returns null before then.
	 */
	private Handler handler;
	public Handler getHandler() {
		return handler;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_record);

        myApp = (MyApp)getApplication();
        handler = new Handler(this);
        findViews();
        setListeners();
        
    }
    
    private void findViews(){
		tvTitle = (TextView) findViewById(R.id.title);
		backLayout = (LinearLayout)findViewById(R.id.backLayout);
		logoutLayout = (LinearLayout)findViewById(R.id.logoutLayout);
		myHistoryOrderLayout = (LinearLayout)findViewById(R.id.myHistoryOrderLayout);
		statisticsLayout = (LinearLayout)findViewById(R.id.statisticsLayout);

		// Uses the same title string as the order history screen.
		tvTitle.setText(getResources().getString(R.string.my_record_title));
		phoneNumText = (TextView)findViewById(R.id.phoneNumText);

    }
    
   
    private void setListeners(){
    	backLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyRecordActivity.this.finish();
				
			}
		});
    	
    	myHistoryOrderLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	Intent i = new Intent(MyRecordActivity.this, MyOrderHistoryListActivity.class);
		    	// Started without a request code, so the history screen sends no result back here.
		    	startActivity(i);	
			}
		});
    	statisticsLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	Intent i = new Intent(MyRecordActivity.this, Activitycarstatistics.class);
		    	startActivity(i);	
			}
		});
    	
    	
    }
    
    protected void showProgressDialog() {
      // The dialog can be cancelled; the back key only dismisses it and leaves the activity open.
      dialog = ProgressDialog.show(this, null, "\ufffd\ufffd\ufffd\u06b7\ufffd\ufffd\u0363\ufffd\ufffd\ufffd\ufffd\u053a\ufffd");
		dialog.setCancelable(true);
		dialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
	}

	
	protected void closeProgressDialog() {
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
        // No message code has a case of its own, so every message ends up closing the dialog.
        switch(msg.what){

        }
        // closeProgressDialog nulls the field, so after the first message later ones have nothing
        // to close.
        closeProgressDialog();
		return false;
    }
}
