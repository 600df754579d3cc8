package com.elratia.android.taxi.passenger.custom_views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.elratia.android.taxi.passenger.R;

/**
 * EditText with a clear icon at its right end: the icon shows only while the field has focus and
 * text, and a touch on it empties the field. A drawableRight given in the layout is used as the
 * icon; otherwise R.drawable.clear_icon.
 * Focus is followed through onFocusChanged, so callers may still set their own OnFocusChangeListener.
 */
public class ClearEditText extends EditText {

	private Drawable mClearDrawable;

	public ClearEditText(Context context) {
		super(context);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		Drawable d = getCompoundDrawables()[2];
		if (d == null) {
			d = getResources().getDrawable(R.drawable.clear_icon);
		}
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		if (w <= 0 || h <= 0) {
			// shape drawables have no own size: use the text height
			w = h = (int) getTextSize();
		}
		d.setBounds(0, 0, w, h);
		mClearDrawable = d;
		setClearIconVisible(false);
	}

	/** Shows or hides the clear icon, keeping the other compound drawables. */
	protected void setClearIconVisible(boolean visible) {
		if (mClearDrawable == null) {
			return;
		}
		Drawable[] ds = getCompoundDrawables();
		Drawable right = visible ? mClearDrawable : null;
		if (ds[2] != right) {
			setCompoundDrawables(ds[0], ds[1], right, ds[3]);
		}
	}

	private void updateClearIcon() {
		setClearIconVisible(hasFocus() && getText() != null && getText().length() > 0);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		setClearIconVisible(focused && getText() != null && getText().length() > 0);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// also called by the super constructor, before init()
		updateClearIcon();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && mClearDrawable != null
				&& getCompoundDrawables()[2] == mClearDrawable) {
			int right = getWidth() - getPaddingRight();
			int left = right - mClearDrawable.getBounds().width();
			float x = event.getX();
			if (x >= left && x <= right) {
				setText("");
			}
		}
		return super.onTouchEvent(event);
	}
}
