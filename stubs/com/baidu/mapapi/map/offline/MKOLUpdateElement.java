// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.map.offline.MKOLUpdateElement): the download state
// of one city (a copy; ask MKOfflineMap again for fresh values).
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
	public static final int DOWNLOADING = 1;
	public static final int WAITING = 2;
	public static final int SUSPENDED = 3;
	public static final int FINISHED = 4;

	public int cityID;
	public String cityName;
	public int status;
	/** Percent done, 0..100. */
	public int ratio;
	public int size;
}
