package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.Constant;

/**
 * The guide of the old "more" menu (ActivityHelp): a few pages turned with "back" and "next";
 * "start" on the last page closes it.
 */
public class ActivityGuide extends Activity implements Constant {

	private ViewFlipper flipper;
	private Button previousBtn;
	private Button nextBtn;
	private Button startBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		flipper = (ViewFlipper) findViewById(R.id.flipperView);
		previousBtn = (Button) findViewById(R.id.btn_previous);
		nextBtn = (Button) findViewById(R.id.btn_next);
		startBtn = (Button) findViewById(R.id.btnStart);

		previousBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flipper.showPrevious();
				updateButtons();
			}
		});
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flipper.showNext();
				updateButtons();
			}
		});
		startBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		updateButtons();
	}

	private void updateButtons() {
		int page = flipper.getDisplayedChild();
		boolean last = page == flipper.getChildCount() - 1;
		previousBtn.setVisibility(page > 0 ? View.VISIBLE : View.INVISIBLE);
		nextBtn.setVisibility(last ? View.GONE : View.VISIBLE);
		startBtn.setVisibility(last ? View.VISIBLE : View.GONE);
	}
}
