package com.elratia.android.taxi.passenger.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.elratia.android.taxi.passenger.R;

/**
 * Pick-up pin laid over the home map: HomeActivity adds it to the map container, and the map
 * centre is the pick-up point (a drag of the map moves the point, not the pin). It fills the
 * room its parent offers and draws R.drawable.pick_me_up_here_log with its bottom tip on the
 * centre. It takes no touches, so the map below still gets them.
 */
public class MyIconCanves extends View {

	private Drawable pin;

	public MyIconCanves(Context context) {
		super(context);
		init();
	}

	public MyIconCanves(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		pin = getResources().getDrawable(R.drawable.pick_me_up_here_log);
		setClickable(false);
		setFocusable(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// WRAP_CONTENT in the map container: take all the room offered, so the centres match
		int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? pin.getIntrinsicWidth() : MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
				? pin.getIntrinsicHeight() * 2 : MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(Math.max(w, 0), Math.max(h, 0));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int pw = pin.getIntrinsicWidth() > 0 ? pin.getIntrinsicWidth() : dp(24);
		int ph = pin.getIntrinsicHeight() > 0 ? pin.getIntrinsicHeight() : dp(36);
		int cx = getWidth() / 2;
		int cy = getHeight() / 2;
		pin.setBounds(cx - pw / 2, cy - ph, cx - pw / 2 + pw, cy);
		pin.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) {
		return false;
	}

	private int dp(int v) {
		return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
	}
}
