// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.map.MarkerOptions): position, icon and z-order of a marker.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {
	private LatLng position;
	private BitmapDescriptor icon;
	private int zIndex;
	private boolean draggable;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions zIndex(int zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	@Override
	Overlay create(BaiduMap map) {
		if (position == null) {
			throw new IllegalArgumentException("marker position must be set");
		}
		return new Marker(map, position, icon, zIndex, draggable);
	}
}
