// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.search.core.PoiInfo): a named place.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
	public String name;
	public LatLng location;
}
