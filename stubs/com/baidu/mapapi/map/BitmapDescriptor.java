// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.map.BitmapDescriptor): names the drawable a
// marker is drawn with; MapView loads it from its own Context when it draws.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
	/**
	 * Holds only a resource id; Baidu's descriptor holds a Bitmap.
	 */
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
