// Stand-in for jfeinstein10's SlidingMenu (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu): a FrameLayout
// laid over the activity's content that holds the menu layout. Hidden until showMenu(), which slides the
// menu in from the left (as wide as the screen less the behind offset) over a dimmed content; a tap on
// the dimmed part or showContent() hides it. OnOpenListener is told when it opens, OnClosedListener
// when it closes. Touch modes are kept only: the menu never opens by a swipe.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_CONTENT = 1;
	private static final int SCRIM = 0x66000000;
	private static final long SLIDE_MS = 250;

	private View menu;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_NONE;
	private int behindOffset;
	private boolean showing;
	private OnOpenListener openListener;
	private OnClosedListener closedListener;

	public SlidingMenu(Context context) {
		super(context);
		setBackgroundColor(SCRIM);
		setVisibility(View.GONE);
	}

	public void setMode(int mode) {
		// Kept only: the menu always slides in from the left, while the library also puts it on
		// the right or on both sides by mode.
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		this.touchModeAbove = touchMode;
	}

	public void setMenu(int layoutId) {
		if (menu != null) {
			removeView(menu);
		}
		menu = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		if (menu.getBackground() == null) {
			menu.setBackgroundColor(Color.WHITE);
		}
		menu.setClickable(true);
		addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP));
	}

	/** Pixels of content left visible beside the open menu. */
	public void setBehindOffset(int pixels) {
		behindOffset = pixels;
		requestLayout();
	}

	public void setBehindOffsetRes(int dimenId) {
		setBehindOffset(getResources().getDimensionPixelSize(dimenId));
	}

	/**
	 * slideStyle is ignored: this view is always laid on top of android.R.id.content, whereas the
	 * library with SLIDING_CONTENT moves the activity's content into the SlidingMenu so the
	 * content itself slides aside.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
		content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	public void showMenu() {
		if (showing) {
			return;
		}
		showing = true;
		setVisibility(View.VISIBLE);
		bringToFront();
		if (menu != null) {
			menu.animate().cancel();
			menu.setTranslationX(-slideDistance());
			menu.animate().translationX(0).setDuration(SLIDE_MS).start();
		}
		if (openListener != null) {
			openListener.onOpen();
		}
	}

	public void showContent() {
		if (!showing) {
			return;
		}
		showing = false;
		if (menu != null) {
			menu.animate().cancel();
			menu.animate().translationX(-slideDistance()).setDuration(SLIDE_MS).withEndAction(new Runnable() {
				public void run() {
					if (!showing) {
						setVisibility(View.GONE);
					}
				}
			}).start();
		} else {
			setVisibility(View.GONE);
		}
		// Told as the slide-out starts, not when it ends; the library calls OnClosedListener once
		// the menu has finished closing.
		if (closedListener != null) {
			closedListener.onClosed();
		}
	}

	private float slideDistance() {
		int w = menu.getWidth() > 0 ? menu.getWidth() : getResources().getDisplayMetrics().widthPixels;
		return w;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (menu != null) {
			int width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - behindOffset);
			LayoutParams lp = (LayoutParams) menu.getLayoutParams();
			if (lp.width != width) {
				lp.width = width;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/** While open it takes every touch the menu leaves; a tap beside the menu closes it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (showing && event.getActionMasked() == MotionEvent.ACTION_UP) {
			performClick();
			showContent();
		}
		return showing;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnClosedListener {
		void onClosed();
	}
}
