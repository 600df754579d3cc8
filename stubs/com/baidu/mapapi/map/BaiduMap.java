// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.map.BaiduMap): the state of one MapView (centre
// and zoom, markers, the shown info window, the user's location dot) and its listeners. Status changes
// made in code are reported on the main looper (start, change, finish) to the OnMapStatusChangeListener
// registered when they were made, drags on the MapView as they happen; taps go to the marker under the
// finger or to OnMapClickListener.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;
	private static final float MIN_ZOOM = 3f;
	private static final float MAX_ZOOM = 19f;

	private final MapView view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Projection projection = new Projection(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private MapStatus status = new MapStatus(new LatLng(0, 0), 12f);
	private InfoWindow infoWindow;
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean destroyed;
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;
	private OnMapStatusChangeListener statusChangeListener;
	private OnMarkerDragListener markerDragListener;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setMapType(int type) {
		// Stored but never read here, so the placeholder looks the same for every type, unlike
		// Baidu's map, which switches to the satellite or blank map for those types.
		mapType = type;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		markerDragListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusChangeListener = listener;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public Projection getProjection() {
		return projection;
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = update.applyTo(status, MIN_ZOOM, MAX_ZOOM);
		view.refresh();
		reportStatusChange();
	}

	/** Applied at once: the placeholder map does not animate. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public void animateMapStatus(MapStatusUpdate update, int durationMs) {
		// The duration is ignored and the change applies at once, whereas Baidu animates over that
		// many milliseconds.
		setMapStatus(update);
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.create(this);
		overlays.add(overlay);
		view.refresh();
		return overlay;
	}

	/** Removes every overlay and the info window. */
	public void clear() {
		for (Overlay o : new ArrayList<Overlay>(overlays)) {
			o.map = null;
		}
		overlays.clear();
		hideInfoWindow();
		view.refresh();
	}

	public void showInfoWindow(InfoWindow window) {
		infoWindow = window;
		view.showInfoView(window.view);
	}

	public void hideInfoWindow() {
		if (infoWindow != null) {
			infoWindow = null;
			view.hideInfoView();
		}
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.refresh();
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
		view.refresh();
	}

	// ---- used by the other stand-in classes of this package ----

	void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
		view.refresh();
	}

	void redraw() {
		view.refresh();
	}

	/** Overlays in drawing order (lowest zIndex first, then in the order added). */
	List<Overlay> overlaysInOrder() {
		List<Overlay> copy = new ArrayList<Overlay>(overlays);
		Collections.sort(copy, new Comparator<Overlay>() {
			public int compare(Overlay a, Overlay b) {
				return a.zIndex < b.zIndex ? -1 : (a.zIndex == b.zIndex ? 0 : 1);
			}
		});
		return copy;
	}

	InfoWindow infoWindow() {
		return infoWindow;
	}

	MyLocationData shownLocation() {
		return myLocationEnabled ? myLocationData : null;
	}

	int viewWidth() {
		return view.getWidth();
	}

	int viewHeight() {
		return view.getHeight();
	}

	float density() {
		return view.getResources().getDisplayMetrics().density;
	}

	void gestureStart() {
		if (statusChangeListener != null) {
			statusChangeListener.onMapStatusChangeStart(status);
		}
	}

	/** Moves the centre so that the map follows a finger moved by (dx, dy) pixels. */
	void gesturePan(float dx, float dy) {
		LatLng centre = projection.fromScreen(viewWidth() / 2.0 - dx, viewHeight() / 2.0 - dy);
		status = new MapStatus(centre, status.zoom);
		view.refresh();
		if (statusChangeListener != null) {
			statusChangeListener.onMapStatusChange(status);
		}
	}

	void gestureFinish() {
		if (statusChangeListener != null) {
			statusChangeListener.onMapStatusChangeFinish(status);
		}
	}

	void tap(float x, float y) {
		Marker hit = view.markerAt(x, y);
		if (hit != null) {
			if (markerClickListener != null) {
				markerClickListener.onMarkerClick(hit);
			}
		} else if (mapClickListener != null) {
			mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
		}
	}

	void destroy() {
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
	}

	/** Reports a change made in code to the listener registered at that time, once the main looper runs. */
	private void reportStatusChange() {
		final OnMapStatusChangeListener l = statusChangeListener;
		if (l == null) {
			return;
		}
		handler.post(new Runnable() {
			public void run() {
				if (destroyed) {
					return;
				}
				MapStatus s = status;
				l.onMapStatusChangeStart(s);
				l.onMapStatusChange(s);
				l.onMapStatusChangeFinish(s);
			}
		});
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	/** Markers are not draggable on the placeholder map, so this listener is never called. */
	public interface OnMarkerDragListener {
		void onMarkerDrag(Marker marker);

		void onMarkerDragStart(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}
}
