// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.map.OverlayOptions): what BaiduMap.addOverlay takes.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
	abstract Overlay create(BaiduMap map);
}
