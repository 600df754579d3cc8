// Stand-in for the Baidu Map demo's overlayutil.DrivingRouteOverlay (sample code shipped with SDK 3.x):
// shows a driving route's two ends as markers (plain dots) and fits the map to them.
package com.baidu.mapapi.overlayutil;

import android.graphics.Point;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteOverlay {
	private final BaiduMap map;
	private final List<Overlay> shown = new ArrayList<Overlay>();
	private DrivingRouteLine line;

	public DrivingRouteOverlay(BaiduMap map) {
		this.map = map;
	}

	public void setData(DrivingRouteLine line) {
		this.line = line;
	}

	public void addToMap() {
		for (Overlay o : shown) {
			o.remove();
		}
		shown.clear();
		if (line == null) {
			return;
		}
		// Only the two end markers are added, with resource id 0 as the icon; the demo's overlay
		// also draws the route itself as a polyline with its step nodes.
		shown.add(map.addOverlay(new MarkerOptions().position(line.getStartLocation()).icon(BitmapDescriptorFactory.fromResource(0)).zIndex(10)));
		shown.add(map.addOverlay(new MarkerOptions().position(line.getEndLocation()).icon(BitmapDescriptorFactory.fromResource(0)).zIndex(10)));
	}

	/** Centres the map between the two ends and zooms so both fit in 80% of the view. */
	public void zoomToSpan() {
		if (line == null) {
			return;
		}
		LatLng a = line.getStartLocation(), b = line.getEndLocation();
		LatLng centre = new LatLng((a.latitude + b.latitude) / 2, (a.longitude + b.longitude) / 2);
		MapStatus current = map.getMapStatus();
		Point mid = map.getProjection().toScreenLocation(current.target);
		Point pa = map.getProjection().toScreenLocation(a), pb = map.getProjection().toScreenLocation(b);
		int spanX = Math.abs(pa.x - pb.x), spanY = Math.abs(pa.y - pb.y);
		float zoom = current.zoom;
		if (mid.x > 0 && mid.y > 0 && (spanX > 0 || spanY > 0)) {
			double fit = Math.min(spanX > 0 ? 1.6 * mid.x / spanX : Double.MAX_VALUE, spanY > 0 ? 1.6 * mid.y / spanY : Double.MAX_VALUE);
			zoom = (float) (current.zoom + Math.log(fit) / Math.log(2));
			zoom = Math.max(map.getMinZoomLevel(), Math.min(map.getMaxZoomLevel(), zoom));
		}
		map.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(centre).zoom(zoom).build()));
	}
}
