/*
 * Shows one reservation's details, which arrive as intent extras, and lets the passenger cancel it
 * or switch a reminder alarm for it on or off. onCreate binds the views, wires the three buttons
 * and reads the extras into fields; onResume then fills the views from those fields, so the extras
 * must be read before the first resume. Alarm state lives in the default shared preferences under
 * a key built from the reservation id: setAlert writes it and isSetAlert reads it to pick the
 * alert button's label. Cancelling goes through a separate screen started for a result.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.receiver.ReceiverAlarm;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.Date;

public class ActivityReservationDetail2 extends Activity implements Constant{

	private MyApp myApp;
	
	private TextView tvTitle;

	private Button btnReturn;
	private Button btnCancel;
	private Button btnAlert;
	
	/**
	 * Request code that onActivityResult matches to recognise the return from the cancel screen.
	 */
	private static final int REQUEST_RESERVATION_CANCEL=101;
	private TextView tvStatus;
	private EditText etUseDate;
	private EditText etUseTime;
	private EditText etFromAddr;
	private EditText etDestination;
	private EditText etTips;
	private EditText etDriverName;
	private EditText etDriverPhoneNum;
	
	
	/**
	 * These reservation fields are filled once from the extras in getReservationDetail, then read
	 * by setReservationDetail, setAlert and the button listeners.
	 */
	private String reservationcreateStatus;
	private String reservationUseTime;
	private String reservationFromAddr;
	private String reservationDestination;
	private int reservationTips;
	private String reservationDriverRealName;
	private String reservationDriverPhoneNum;
	private int reservationId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reservation_detail);

		myApp = ((MyApp)getApplication());
	
		findViews();
		// Runs after findViews, so it replaces the title text set there.
		tvTitle.setText(getResources().getString(R.string.reservation_detail));
		btnReturn.setText(getResources().getString(R.string.go_back));
		setListeners();
		getReservationDetail();
		// Bundle.getString returns null for an absent key, so the alert button is hidden whenever
		// either driver extra is missing.
		if(reservationDriverRealName == null || reservationDriverPhoneNum == null){
			btnAlert.setVisibility(View.GONE);//hidden
		}
	}
	
	
	private void getReservationDetail() {
		Bundle b = getIntent().getExtras();  
		if (b != null) {
			// getInt returns 0 for an absent key, so a missing id leaves reservationId at 0.
			reservationId = b.getInt("reservation_id");
			
			reservationcreateStatus = b.getString("reservation_status");
			reservationUseTime = b.getString("reservation_useTime");
			reservationTips = b.getInt("reservation_tips");
			reservationFromAddr = b.getString("reservation_fromAddr");
			reservationDestination = b.getString("reservation_destination");
			reservationDriverRealName = b.getString("reservation_driver_real_name");
			reservationDriverPhoneNum =b.getString("reservation_driver_phone_num");
		} else {
			myApp.displayToast("");
		}
	}
	
	private void setReservationDetail() {
		String status = "";
		// Only status codes "2" and "3" pick a status text; any other code keeps the initial
		// value.
		if(this.reservationcreateStatus.equals("2")){
			status = "";
		}else if(this.reservationcreateStatus.equals("3")){
			status = "";
		}
		this.tvStatus.setText(status);
		
		// The formatted use time is split at index 6: the first six characters go to the date
		// field and the rest to the time field, so formatTime must return at least six characters.
		this.etUseDate.setText(myApp.formatTime(this.reservationUseTime).substring(0, 6));
		this.etUseTime.setText(myApp.formatTime(this.reservationUseTime).substring(6));

		
		this.etFromAddr.setText(this.reservationFromAddr);
		this.etDestination.setText(this.reservationDestination);
		this.etTips.setText(this.reservationTips+"");
		this.etDriverName.setText(this.reservationDriverRealName);
		this.etDriverPhoneNum.setText(this.reservationDriverPhoneNum);
		
		// The label is rechecked on every resume, so it matches the stored alarm state after
		// returning from another screen.
		if(isSetAlert()){
			btnAlert.setText(getResources().getString(R.string.cancel_alert));
		}else{			
			btnAlert.setText(getResources().getString(R.string.set_alert));
		}
	}


	private void findViews(){

		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(getResources().getString(R.string.history));
		
		btnReturn = (Button) findViewById(R.id.btn);
		
		tvStatus= (TextView) findViewById(R.id.tv_status);
		
		etUseDate=(EditText) findViewById(R.id.et_use_date);
		etUseTime=(EditText) findViewById(R.id.et_use_time);
		
		etFromAddr=(EditText) findViewById(R.id.et_from_addr);
		etDestination=(EditText) findViewById(R.id.et_destination);
		
		etTips=(EditText) findViewById(R.id.et_tips);
		etDriverName=(EditText) findViewById(R.id.et_driver_name);
		etDriverPhoneNum=(EditText) findViewById(R.id.et_driver_phone_num);
		
		btnCancel=(Button) findViewById(R.id.btn_cancel);
		btnAlert=(Button) findViewById(R.id.btn_alert);
	}

	private void setListeners() {
		btnReturn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//点击取消
		btnCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityReservationDetail2.this, ActivityReservationCancel.class);
				i.putExtra("reservation_id", reservationId);
				startActivityForResult(i, REQUEST_RESERVATION_CANCEL);
			}
		});
		
		btnAlert.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Toggles the alarm by the preference flag and flips the label to the opposite
				// action.
				if(isSetAlert()){
					myApp.cancelAlert(reservationId);
					btnAlert.setText(getResources().getString(R.string.set_alert));
				}else{
					setAlert();
					btnAlert.setText(getResources().getString(R.string.cancel_alert));
				}
			}
		});
	}
	
	protected void setAlert() {
		String alertContent =""+myApp.formatTime(reservationUseTime)+"\n\ufffd\ufffd\ufffd\ufffd\ufffd\u0623\ufffd"+reservationFromAddr+""+reservationDestination+"\n\ufffd\u04f5\ufffd\u02fe\ufffd\ufffd"+reservationDriverRealName+""+reservationDriverPhoneNum;
		AlarmManager alarmMgr=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
	    Intent intent = new Intent(getApplicationContext(),ReceiverAlarm.class); 
	    intent.putExtra("alarm_content", alertContent);//内容
	    intent.putExtra("alarm_reservation_id", reservationId);
	    
		// Using reservationId as the request code keeps each reservation's PendingIntent distinct.
		// FLAG_UPDATE_CURRENT makes a repeat call reuse the same intent with fresh extras, so
		// AlarmManager replaces the earlier alarm and does not add a second one.
		PendingIntent pendIntent = PendingIntent.getBroadcast(getApplicationContext(), reservationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    //启动alarm manager 
	    Time time = new Time();
	    Date date = new Date(reservationUseTime);
	    time.set(date.getTime());
	    // alert half an hour before the reserved time
	    long triggerAtTime = time.toMillis(false)- 1800000L;
	    System.out.println("triggerAtTime:"+time.format2445());
	    alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendIntent);
	    //保存preferenc
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// The stored value is the id itself, and isSetAlert treats any nonzero value as set. A
		// reservation with id 0 would therefore always read as having no alarm.
		editor.putInt("ALERM_ERSERVATION_ID_"+reservationId, reservationId);
		editor.commit();
	}
	
	private boolean isSetAlert() {
		//判断preference
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to 0 when no alarm was ever stored for this reservation.
		int alertReservationId = prefs.getInt("ALERM_ERSERVATION_ID_"+reservationId, 0);
		return (alertReservationId!=0);
	}

	@Override
	public void onResume() {
		super.onResume();
		setReservationDetail();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode == REQUEST_RESERVATION_CANCEL){
			// Result 2101 from the cancel screen is forwarded to this screen's caller, the alarm
			// is cancelled and the screen closes; any other result only shows a toast.
			if(resultCode==2101){
				setResult(2101);
				myApp.cancelAlert(reservationId);
				finish();
			}else{
				myApp.displayToast("");
			}
		}
	}
	

}
