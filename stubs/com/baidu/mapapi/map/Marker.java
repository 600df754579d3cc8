// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.map.Marker): a live marker; moving it redraws the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
	private LatLng position;
	final BitmapDescriptor icon;
	final boolean draggable;

	Marker(BaiduMap map, LatLng position, BitmapDescriptor icon, int zIndex, boolean draggable) {
		super(map, zIndex);
		this.position = position;
		this.icon = icon;
		this.draggable = draggable;
	}

	public void setPosition(LatLng position) {
		if (position == null) {
			throw new IllegalArgumentException("marker position must not be null");
		}
		this.position = position;
		if (map != null) {
			map.redraw();
		}
	}

	LatLng position() {
		return position;
	}
}
