// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.map.Overlay): something drawn on a BaiduMap.
package com.baidu.mapapi.map;

public abstract class Overlay {
	BaiduMap map;
	final int zIndex;

	Overlay(BaiduMap map, int zIndex) {
		this.map = map;
		this.zIndex = zIndex;
	}

	/** Takes the overlay off its map; a second call does nothing. */
	public void remove() {
		if (map != null) {
			BaiduMap m = map;
			map = null;
			m.removeOverlay(this);
		}
	}
}
