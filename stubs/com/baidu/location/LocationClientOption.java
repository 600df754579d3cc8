// Stand-in for Baidu Location SDK (com.baidu.location.LocationClientOption): how LocationClient locates.
// The coordinate type is kept but not applied: fixes stay in Android's own (WGS-84) coordinates.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	LocationMode mode = LocationMode.Hight_Accuracy;
	String coorType;
	boolean needAddress;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setLocationMode(LocationMode mode) {
		this.mode = mode;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	/** Milliseconds between fixes; under 1000 means one fix per start(). */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public enum LocationMode {
		/**
		 * Baidu's enum also has Battery_Saving and Device_Sensors; this stub has only
		 * Hight_Accuracy.
		 */
		Hight_Accuracy
	}
}
