// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.search.route.DrivingRouteLine): one route with its
// length in metres and time in seconds.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

public class DrivingRouteLine {
	private final LatLng start;
	private final LatLng end;
	private final int distance;
	private final int duration;
	private final String title;

	DrivingRouteLine(LatLng start, LatLng end, int distance, int duration, String title) {
		this.start = start;
		this.end = end;
		this.distance = distance;
		this.duration = duration;
		this.title = title;
	}

	public int getDistance() {
		return distance;
	}

	public int getDuration() {
		return duration;
	}

	public String getTitle() {
		return title;
	}

	/** Stand-in accessor (for the DrivingRouteOverlay stand-in): where the route starts. */
	public LatLng getStartLocation() {
		return start;
	}

	/** Stand-in accessor (for the DrivingRouteOverlay stand-in): where the route ends. */
	public LatLng getEndLocation() {
		return end;
	}
}
