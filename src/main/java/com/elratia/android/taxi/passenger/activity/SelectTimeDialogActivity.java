/*
 * Dialog-style screen for picking a reservation time with a TimePicker and returning it to the
 * caller. onPick stores the string form of the latest picked DateTime in timeStr. Confirm returns
 * that string under "reservetime", or shows a toast and stays open if nothing has been picked.
 * Cancel also returns RESULT_OK, but with "operate" set to "view" instead of a time.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.example.base.BaseActivity;
import com.example.timepicker.TimePicker;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.MyApp;

import datetime.DateTime;

import net.tsz.afinal.annotation.view.ViewInject;

public class SelectTimeDialogActivity extends BaseActivity implements TimePicker.TimePickerListener {

	private MyApp myApp;
	ProgressDialog dialog = null;
	Thread thread;
	/**
	 * Empty until onPick fires, and an empty value is what the confirm button checks for.
	 */
	String timeStr = "";
    
    /**
     * Besides this annotation, the picker is also looked up explicitly in findViews before its
     * listener is attached.
     */
    @ViewInject (id = R.id.time_picker)
    private TimePicker mTimePicker;

	 private Button cancelBtn;
	 private Button confirmBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_time_dialog);
		myApp = (MyApp) getApplication();
        findViews();
        setListeners();
	}

    private void findViews() {
        mTimePicker = (TimePicker) findViewById(R.id.time_picker);
        mTimePicker.setTimePickerListener(this);


        cancelBtn = (Button) findViewById(R.id.cancel);
        confirmBtn  = (Button) findViewById(R.id.confirm);
    }
    private void setListeners() {
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

                        // Cancel still reports RESULT_OK, so the caller must tell cancel from
                        // confirm by which extra is present.
                        Intent i = new Intent();
                        i.putExtra("operate", "view");
                        SelectTimeDialogActivity.this.setResult(RESULT_OK, i);
                        SelectTimeDialogActivity.this.finish();

					}
				});
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty value here means no time was picked yet, so the dialog shows toasts and
                // does not finish.
                if(timeStr == "") {
                    myApp.displayToast("请您选择准确的预约时间！");
                    myApp.displayToast("请选择预约时间");
                }
                else {
                    Intent i = new Intent();
                    i.putExtra("reservetime", timeStr);
                    SelectTimeDialogActivity.this.setResult(RESULT_OK, i);
                    SelectTimeDialogActivity.this.finish();
                }
            }
        });

	}

    @Override
    public void onPick(DateTime time) {
        Log.e("####",""+time.toString());
        timeStr = time.toString();

    }
}
