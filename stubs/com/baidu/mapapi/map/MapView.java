// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.map.MapView): no tiles, no native code. A
// FrameLayout that paints a plain placeholder (a solid colour, the word "地图" in a corner), the
// markers of its BaiduMap at their projected places (their icon drawable, or a dot) and the user's
// location dot, and hosts the shown InfoWindow's View. One finger drags the map (status change
// start/change/finish); a tap goes to the marker under it or to the map click listener.
package com.baidu.mapapi.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.LocalGeo;
import com.baidu.mapapi.model.LatLng;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapView extends FrameLayout {
	private static final int BACKGROUND = 0xFFE2E9D8;
	private static final int WORD = 0xFF56664E;
	private static final int MARKER_DOT = 0xFFD9534F;
	private static final int LOCATION_DOT = 0xFF2F7BE5;

	private BaiduMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Map<Integer, Drawable> icons = new HashMap<Integer, Drawable>();
	private View infoView;
	private int touchSlop;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context) {
		super(context);
		init();
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MapView(Context context, BaiduMapOptions options) {
		// The options are ignored here, unlike Baidu, which applies them to the new map.
		super(context);
		init();
	}

	private void init() {
		map = new BaiduMap(this);
		setWillNotDraw(false);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		LocalGeo.useContext(getContext());
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * Empty in this stub, as is onPause; Baidu's MapView resumes and pauses its map rendering in
	 * these.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.destroy();
		hideInfoView();
	}

	// ---- used by BaiduMap ----

	void refresh() {
		requestLayout();
		invalidate();
	}

	void showInfoView(View view) {
		if (infoView != view) {
			hideInfoView();
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			infoView = view;
			addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		refresh();
	}

	void hideInfoView() {
		if (infoView != null) {
			removeView(infoView);
			infoView = null;
		}
	}

	/** The top-most marker whose icon (or dot) covers the point, or null. */
	Marker markerAt(float x, float y) {
		List<Overlay> list = map.overlaysInOrder();
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i) instanceof Marker && markerBox((Marker) list.get(i)).contains((int) x, (int) y)) {
				return (Marker) list.get(i);
			}
		}
		return null;
	}

	/** Where a marker is drawn: its icon with the bottom centre on the position, or a dot around it. */
	private Rect markerBox(Marker m) {
		Point p = map.getProjection().toScreenLocation(m.position());
		Drawable d = icon(m.icon);
		if (d == null) {
			int r = dp(8);
			return new Rect(p.x - r, p.y - r, p.x + r, p.y + r);
		}
		int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : dp(24);
		int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : dp(24);
		return new Rect(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
	}

	// ---- drawing, layout, touch ----

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		InfoWindow window = map.infoWindow();
		if (infoView != null && window != null && window.position != null) {
			Point p = map.getProjection().toScreenLocation(window.position);
			int w = infoView.getMeasuredWidth();
			int h = infoView.getMeasuredHeight();
			infoView.layout(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(BACKGROUND);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(WORD);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
		canvas.drawText("地图", dp(10), getHeight() - dp(10) - paint.descent(), paint);

		Projection projection = map.getProjection();
		for (Overlay o : map.overlaysInOrder()) {
			if (!(o instanceof Marker)) {
				continue;
			}
			Marker m = (Marker) o;
			Drawable d = icon(m.icon);
			Rect box = markerBox(m);
			if (d != null) {
				d.setBounds(box);
				d.draw(canvas);
			} else {
				dot(canvas, new Point(box.centerX(), box.centerY()), MARKER_DOT, dp(6));
			}
		}
		MyLocationData me = map.shownLocation();
		if (me != null) {
			Point p = projection.toScreenLocation(new LatLng(me.latitude, me.longitude));
			double perPixel = projection.metresPerPixel();
			if (me.accuracy > 0 && perPixel > 0) {
				paint.setColor(0x332F7BE5);
				canvas.drawCircle(p.x, p.y, (float) Math.min(me.accuracy / perPixel, getWidth()), paint);
			}
			dot(canvas, p, LOCATION_DOT, dp(7));
		}
	}

	private void dot(Canvas canvas, Point p, int colour, int radius) {
		paint.setColor(Color.WHITE);
		canvas.drawCircle(p.x, p.y, radius + dp(2), paint);
		paint.setColor(colour);
		canvas.drawCircle(p.x, p.y, radius, paint);
	}

	private Drawable icon(BitmapDescriptor descriptor) {
		if (descriptor == null || descriptor.resourceId == 0) {
			return null;
		}
		Integer key = descriptor.resourceId;
		if (!icons.containsKey(key)) {
			Drawable d = null;
			try {
				d = getContext().getDrawable(descriptor.resourceId);
			} catch (Resources.NotFoundException e) {
				d = null;
			}
			icons.put(key, d);
		}
		return icons.get(key);
	}

	private int dp(int v) {
		return Math.round(v * getResources().getDisplayMetrics().density);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
				dragging = true;
				map.gestureStart();
			}
			if (dragging) {
				map.gesturePan(x - lastX, y - lastY);
				lastX = x;
				lastY = y;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				map.gestureFinish();
			} else {
				performClick();
				map.tap(x, y);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				map.gestureFinish();
			}
			return true;
		default:
			return true;
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
}
