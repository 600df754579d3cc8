/*
 * Records the passenger's boarding confirmation. On creation it runs the confirm path at once and
 * then closes itself. confirmYes and confirmNo each reset shared state on the MyApp application
 * object (location upload off, app status 1) and then call uploadConfirmResult, which sends a true
 * or false result to a ConfirmGetOnTask on a new thread. The back key sends false, and onDestroy
 * cancels any countdown timer that was started.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.ConfirmGetOnTask;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

public class ActivityConfirmGetOn extends Activity implements Constant{
	
	LayoutInflater inflater;
	View layout;
	AlertDialog dlg;
	CountDownTimer countDownTimer;
	
	private TextView tvAutoCancelETA;
	MyApp myApp=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity_layout);
		
		myApp=(MyApp)getApplication();
		
		// Confirmation is sent straight away, and finish follows in the same call, so this
		// activity shows no screen of its own for long.
		confirmYes();
		myApp.displayToast("");
		
		finish();
	}
	
	
	private void findViews(){
		inflater=getLayoutInflater();
		layout=inflater.inflate(R.layout.confirm_get_on_dialog,(ViewGroup)findViewById(R.id.dialog));
		this.tvAutoCancelETA=(TextView)layout.findViewById(R.id.auto_confirm_eta);
	}
	
	/**
	 * Apart from the upload result, this differs from confirmNo only in also clearing the
	 * auto-created/vibrated flag.
	 */
	protected void confirmYes(){
		myApp.setbUploadLocationInfo(false);
		myApp.setAppStatus(1);
		myApp.setAutoCreatedAndVabrated(false);
		
		uploadConfirmResult(true);
	}
	
	private void startCountDown(){
		countDownTimer=new CountDownTimer(30000,1000){

			@Override
			public void onTick(long millisUntilFinished) {
				if(tvAutoCancelETA!=null){
					tvAutoCancelETA.setText(millisUntilFinished/1000+"");
				}
			}

			@Override
			public void onFinish() {
				if(dlg!=null){
					dlg.dismiss();
				}
				confirmYes();
				
				finish();
			}
			
		};
		countDownTimer.start();
	}
	
	/**
	 * The task runs off the main thread, so the activity may already be finished when the result
	 * is uploaded.
	 */
	protected void uploadConfirmResult(final boolean isConfirmed){
		new Thread(new ConfirmGetOnTask(this,isConfirmed)).start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// A back press reports "not on board" before finishing. Other keys only go to the default
		// handling.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			uploadConfirmResult(false);
			
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// The timer is created only by startCountDown, so it can be null here.
		if(countDownTimer!=null){
			countDownTimer.cancel();
		}
	}
	
	private void showDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		
		builder.setView(layout);
        
		builder.setPositiveButton("已上车", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				confirmYes();
				
				finish();
			}
		});
		builder.setNegativeButton("未上车", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				confirmNo();
				
				finish();
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				confirmNo();
				
				finish();
			}});
		
		dlg=builder.create();
		dlg.show();
		
		startCountDown();
	}


	protected void confirmNo() {
		myApp.setbUploadLocationInfo(false);
		myApp.setAppStatus(1);
		uploadConfirmResult(false);
	}
	
	@Override
    protected void onPause()
    {
    	super.onPause();
    }
	
	@Override
	public void onResume(){
	    super.onResume();
	}
    
}
