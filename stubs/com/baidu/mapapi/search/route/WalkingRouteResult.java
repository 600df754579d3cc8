// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.search.route.WalkingRouteResult): never produced.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class WalkingRouteResult extends SearchResult {
}
