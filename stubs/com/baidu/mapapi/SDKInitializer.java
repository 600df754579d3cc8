// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.SDKInitializer): nothing to load; it only
// remembers the application context so the search stand-ins can use Android's own Geocoder.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static void initialize(Context context) {
		LocalGeo.useContext(context);
	}
}
