package com.elratia.android.taxi.passenger.custom_views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.elratia.android.taxi.passenger.R;

/**
 * ClearEditText with a search sign at its left end: a drawableLeft given in the layout, otherwise
 * R.drawable.search.
 */
public class ClearEditTextAddSearchSign extends ClearEditText {

	public ClearEditTextAddSearchSign(Context context) {
		super(context);
		addSearchSign();
	}

	public ClearEditTextAddSearchSign(Context context, AttributeSet attrs) {
		super(context, attrs);
		addSearchSign();
	}

	public ClearEditTextAddSearchSign(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addSearchSign();
	}

	private void addSearchSign() {
		Drawable[] ds = getCompoundDrawables();
		if (ds[0] != null) {
			return;
		}
		Drawable sign = getResources().getDrawable(R.drawable.search);
		int w = sign.getIntrinsicWidth();
		int h = sign.getIntrinsicHeight();
		if (w <= 0 || h <= 0) {
			w = h = (int) getTextSize();
		}
		sign.setBounds(0, 0, w, h);
		setCompoundDrawables(sign, ds[1], ds[2], ds[3]);
		if (getCompoundDrawablePadding() == 0) {
			setCompoundDrawablePadding((int) (getResources().getDisplayMetrics().density * 6));
		}
	}
}
