// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.search.route.PlanNode): a route end given by a point.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

public class PlanNode {
	final LatLng location;

	private PlanNode(LatLng location) {
		this.location = location;
	}

	/**
	 * Only an end given by a point exists here; the Baidu SDK also has withCityNameAndPlaceName.
	 */
	public static PlanNode withLocation(LatLng location) {
		return new PlanNode(location);
	}
}
