// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.map.BaiduMapOptions): no options are read.
package com.baidu.mapapi.map;

public class BaiduMapOptions {
}
