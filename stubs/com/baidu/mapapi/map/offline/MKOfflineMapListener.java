// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.map.offline.MKOfflineMapListener): told on the main
// looper when a city's download state changes (type MKOfflineMap.TYPE_DOWNLOAD_UPDATE, state = cityID).
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
	void onGetOfflineMapState(int type, int state);
}
