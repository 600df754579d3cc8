// Stand-in for Baidu Location SDK (com.baidu.location.BDLocationListener): receives fixes on the main looper.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
