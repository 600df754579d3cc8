// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.map.Projection): converts between coordinates and
// MapView pixels with a Web-Mercator projection of the map's current centre, zoom and view size.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {
	private static final double MAX_LAT = 85.05112878;
	private final BaiduMap map;

	Projection(BaiduMap map) {
		this.map = map;
	}

	public Point toScreenLocation(LatLng location) {
		MapStatus s = map.getMapStatus();
		double world = worldSize(s.zoom);
		double x = map.viewWidth() / 2.0 + (mercatorX(location.longitude) - mercatorX(s.target.longitude)) * world;
		double y = map.viewHeight() / 2.0 + (mercatorY(location.latitude) - mercatorY(s.target.latitude)) * world;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point point) {
		return fromScreen(point.x, point.y);
	}

	LatLng fromScreen(double px, double py) {
		MapStatus s = map.getMapStatus();
		double world = worldSize(s.zoom);
		double mx = mercatorX(s.target.longitude) + (px - map.viewWidth() / 2.0) / world;
		double my = mercatorY(s.target.latitude) + (py - map.viewHeight() / 2.0) / world;
		double lng = mx * 360.0 - 180.0;
		lng = ((lng + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		double lat = 90.0 - 360.0 * Math.atan(Math.exp((my - 0.5) * 2 * Math.PI)) / Math.PI;
		return new LatLng(lat, lng);
	}

	/** Metres one pixel covers at the map's centre. */
	double metresPerPixel() {
		MapStatus s = map.getMapStatus();
		return 40075016.686 * Math.cos(Math.toRadians(s.target.latitude)) / worldSize(s.zoom);
	}

	private double worldSize(float zoom) {
		return 256.0 * map.density() * Math.pow(2, zoom);
	}

	private static double mercatorX(double lng) {
		return (lng + 180.0) / 360.0;
	}

	private static double mercatorY(double lat) {
		double s = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}
}
