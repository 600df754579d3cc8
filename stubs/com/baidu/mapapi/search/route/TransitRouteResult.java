// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.search.route.TransitRouteResult): never produced.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class TransitRouteResult extends SearchResult {
}
