// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.map.BitmapDescriptorFactory): needs no SDK
// init and no Context, so it works in field initialisers. Resource id 0 draws a plain dot.
package com.baidu.mapapi.map;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
