/*
 * Shows a Carrecord passed in the intent and lets the passenger dial the driver. getLayoutId and
 * the protected myApp and record fields are the extension points. ActivitycarDetails supplies its
 * own layout, which must still contain every view id used here, and it reuses record after this
 * onCreate returns.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Carrecord;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

/**
 * A cancelled reservation from the ride record list (ActivityCarrecord puts the Carrecord under
 * the extra key ""): driver, plate, booked time, start, end, cancel time and state, read only;
 * "call" dials the driver.
 */
public class Activitycancelreservation extends Activity implements Constant {

	protected MyApp myApp;
	protected Carrecord record;

	protected int getLayoutId() {
		return R.layout.cancelreservation;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		myApp = (MyApp) getApplication();
		// the key ActivityCarrecord puts the record under
		record = (Carrecord) getIntent().getSerializableExtra("");
		// With no record the activity finishes before touching any view; subclasses must check
		// record for null again after calling super.onCreate.
		if (record == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.nameText)).setText(record.getName());
		((TextView) findViewById(R.id.carNumText)).setText(record.getPlatenumber());
		((TextView) findViewById(R.id.orderDateText)).setText(record.getDate1());
		((TextView) findViewById(R.id.startAddrText)).setText(record.getAddress());
		((TextView) findViewById(R.id.endAddrText)).setText(record.getEndpoint());
		((TextView) findViewById(R.id.timeTxt)).setText(record.getDate2());
		((TextView) findViewById(R.id.statusText)).setText(record.getOrder());

		((LinearLayout) findViewById(R.id.backLayout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((LinearLayout) findViewById(R.id.callLayout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When CommMethod.isEmpty reports the phone empty, the row does nothing; otherwise
				// ACTION_DIAL opens the dialer with the number filled in and leaves the call to
				// the user.
				if (!CommMethod.isEmpty(record.getPhone())) {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + record.getPhone())));
				}
			}
		});
	}
}
