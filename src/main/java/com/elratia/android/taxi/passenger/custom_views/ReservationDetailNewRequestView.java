package com.elratia.android.taxi.passenger.custom_views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;

/**
 * One share request / car friend of a reservation (ActivityReservationDetail): photo at the left;
 * name, gender sign, passenger type and distance in the first line; label and one sentence below.
 * Built in code; ids R.id.image, name, icon_gender, type, distance, label, tv_request_one_sentence.
 */
public class ReservationDetailNewRequestView extends LinearLayout {

	private ImageView image;
	private ImageView genderImage;
	private TextView tvName;
	private TextView tvType;
	private TextView tvDistance;
	private TextView tvLabel;
	private TextView tvOneSentence;

	public ReservationDetailNewRequestView(Context context) {
		super(context);
		init();
	}

	public ReservationDetailNewRequestView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		Context c = getContext();
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int pad = dp(8);
		setPadding(pad, pad, pad, pad);

		image = new ImageView(c);
		image.setId(R.id.image);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(50), dp(50));
		ip.rightMargin = dp(8);
		addView(image, ip);

		LinearLayout column = new LinearLayout(c);
		column.setOrientation(VERTICAL);
		addView(column, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		LinearLayout first = new LinearLayout(c);
		first.setOrientation(HORIZONTAL);
		first.setGravity(Gravity.CENTER_VERTICAL);
		column.addView(first, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		tvName = new TextView(c);
		tvName.setId(R.id.name);
		tvName.setTypeface(Typeface.DEFAULT_BOLD);
		first.addView(tvName, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		genderImage = new ImageView(c);
		genderImage.setId(R.id.icon_gender);
		LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(dp(16), dp(16));
		gp.leftMargin = dp(4);
		gp.rightMargin = dp(4);
		first.addView(genderImage, gp);

		tvType = new TextView(c);
		tvType.setId(R.id.type);
		first.addView(tvType, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		tvDistance = new TextView(c);
		tvDistance.setId(R.id.distance);
		first.addView(tvDistance, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		tvLabel = new TextView(c);
		tvLabel.setId(R.id.label);
		tvLabel.setVisibility(View.GONE);
		column.addView(tvLabel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		tvOneSentence = new TextView(c);
		tvOneSentence.setId(R.id.tv_request_one_sentence);
		tvOneSentence.setVisibility(View.GONE);
		column.addView(tvOneSentence, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private int dp(int v) {
		return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
	}

	private static void show(TextView tv, String text) {
		tv.setText(text == null ? "" : text);
		tv.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}

	public ImageView getImage() {
		return image;
	}

	public ImageView getGenderImage() {
		return genderImage;
	}

	public void setName(String name) {
		tvName.setText(name);
	}

	public void setType(String type) {
		tvType.setText(type);
	}

	public void setDistance(String distance) {
		tvDistance.setText(distance);
	}

	public void setLabel(String label) {
		show(tvLabel, label);
	}

	public void setOneSentence(String oneSentence) {
		show(tvOneSentence, oneSentence);
	}
}
