// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.map.offline.MKOLSearchRecord): a city offered for
// offline download. size is 0 (unknown): the stand-in has no map data.
package com.baidu.mapapi.map.offline;

import java.util.ArrayList;

public class MKOLSearchRecord {
	public int cityID;
	public String cityName;
	public int size;
	/**
	 * Never set by this MKOfflineMap, so null; the Baidu SDK fills it with a province's cities.
	 */
	public ArrayList<MKOLSearchRecord> childCities;
}
