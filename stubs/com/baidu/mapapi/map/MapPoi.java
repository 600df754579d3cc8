// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.map.MapPoi): the placeholder map has no POIs,
// so none is ever handed to OnMapClickListener.onMapPoiClick.
package com.baidu.mapapi.map;

public class MapPoi {
}
