// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.search.route.DrivingRoutePlanOption): the two ends
// of a driving route and the routing policy.
package com.baidu.mapapi.search.route;

public class DrivingRoutePlanOption {
	PlanNode from;
	PlanNode to;
	DrivingPolicy policy = DrivingPolicy.ECAR_DIS_FIRST;

	public DrivingRoutePlanOption from(PlanNode from) {
		this.from = from;
		return this;
	}

	public DrivingRoutePlanOption to(PlanNode to) {
		this.to = to;
		return this;
	}

	public DrivingRoutePlanOption policy(DrivingPolicy policy) {
		this.policy = policy;
		return this;
	}

	/**
	 * Only ECAR_DIS_FIRST exists here, and RoutePlanSearch never reads the policy; the Baidu SDK
	 * has ECAR_TIME_FIRST and more.
	 */
	public enum DrivingPolicy {
		ECAR_DIS_FIRST
	}
}
