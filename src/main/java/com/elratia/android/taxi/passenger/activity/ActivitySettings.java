/*
 * Shows a settings screen whose sound toggle writes straight through to MyApp, and whose rows open
 * the offline-map download and feedback screens. No state is kept here beyond the MyApp reference.
 * Each change is stored the moment the toggle moves, with no save step or result returned to the
 * caller.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

/**
 * Settings of the old "more" menu (ActivityHelp): the prompt-sound switch (as MySettingActivity),
 * offline maps (DownloadCityActivity) and feedback (ActivityFeedbacking).
 */
public class ActivitySettings extends Activity implements Constant {

	private MyApp myApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		myApp = (MyApp) getApplication();

		ToggleButton soundSwitch = (ToggleButton) findViewById(R.id.slideSwitch);
		// setChecked runs before the listener is attached, so loading the stored value does not
		// write it back through setSoundOnOff.
		soundSwitch.setChecked(myApp.getSoundOnOff());
		soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean on) {
				myApp.setSoundOnOff(on);
			}
		});
		((LinearLayout) findViewById(R.id.backLayout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((LinearLayout) findViewById(R.id.downloadLayout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivitySettings.this, DownloadCityActivity.class));
			}
		});
		((LinearLayout) findViewById(R.id.feedback)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivitySettings.this, ActivityFeedbacking.class));
			}
		});
	}
}
