// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.search.route.RoutePlanSearch): no road network.
// A driving search answers on the main looper with one route whose length is the great-circle distance
// between its two ends and whose time assumes 30 km/h; a search missing an end answers RESULT_NOT_FOUND.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.LocalGeo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RoutePlanSearch {
	private static final double METRES_PER_SECOND = 30000.0 / 3600.0;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetRoutePlanResultListener listener;
	private boolean destroyed;

	private RoutePlanSearch() {
	}

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	public boolean drivingSearch(DrivingRoutePlanOption option) {
		if (destroyed || option == null) {
			return false;
		}
		final DrivingRouteResult result;
		if (option.from == null || option.to == null || option.from.location == null || option.to.location == null) {
			result = new DrivingRouteResult(null);
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		} else {
			double metres = LocalGeo.distance(option.from.location, option.to.location);
			List<DrivingRouteLine> lines = new ArrayList<DrivingRouteLine>();
			lines.add(new DrivingRouteLine(option.from.location, option.to.location, (int) Math.round(metres),
					(int) Math.round(metres / METRES_PER_SECOND), String.format(Locale.US, "%.1f km", metres / 1000)));
			result = new DrivingRouteResult(lines);
		}
		handler.post(new Runnable() {
			public void run() {
				if (!destroyed && listener != null) {
					listener.onGetDrivingRouteResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		destroyed = true;
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}
}
