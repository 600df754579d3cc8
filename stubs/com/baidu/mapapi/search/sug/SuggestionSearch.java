// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.search.sug.SuggestionSearch): no Baidu service.
// It answers on the main looper from the keyword: the places Android's own Geocoder finds for it in the
// city (remembered so that GeoCoder.geocode of a picked one lands there), else the keyword itself as
// the one suggestion; an empty keyword answers RESULT_NOT_FOUND with no list. Android's Geocoder runs
// on the calling thread.
package com.baidu.mapapi.search.sug;

import android.location.Address;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.LocalGeo;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class SuggestionSearch {
	private static final int MAX_SUGGESTIONS = 10;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetSuggestionResultListener listener;
	private boolean destroyed;

	private SuggestionSearch() {
	}

	public static SuggestionSearch newInstance() {
		return new SuggestionSearch();
	}

	public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
		this.listener = listener;
	}

	public boolean requestSuggestion(SuggestionSearchOption option) {
		if (destroyed || option == null) {
			return false;
		}
		final SuggestionResult result;
		String keyword = option.keyword == null ? "" : option.keyword.trim();
		String city = option.city == null ? "" : option.city;
		if (keyword.length() == 0) {
			result = new SuggestionResult(null);
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		} else {
			List<SuggestionResult.SuggestionInfo> list = new ArrayList<SuggestionResult.SuggestionInfo>();
			String query = city.length() > 0 ? keyword + ", " + city : keyword;
			for (Address a : LocalGeo.addressesNamed(null, query, MAX_SUGGESTIONS)) {
				SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
				info.key = a.getFeatureName() != null ? a.getFeatureName() : LocalGeo.addressText(a);
				if (info.key == null) {
					info.key = keyword;
				}
				info.city = a.getLocality() != null ? a.getLocality() : city;
				info.district = a.getSubLocality() != null ? a.getSubLocality() : "";
				if (a.hasLatitude() && a.hasLongitude()) {
					info.pt = new LatLng(a.getLatitude(), a.getLongitude());
					LocalGeo.rememberPlace(info.city, info.key, info.pt);
				}
				list.add(info);
			}
			// The Baidu SDK answers from its own place index; here, when Android's Geocoder finds
			// nothing, the echoed keyword has pt left null and no place is remembered, so a later
			// GeoCoder.geocode of it falls back to the hash-derived point near the last fix.
			if (list.isEmpty()) {
				SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
				info.key = keyword;
				info.city = city;
				info.district = "";
				list.add(info);
			}
			result = new SuggestionResult(list);
		}
		handler.post(new Runnable() {
			public void run() {
				if (!destroyed && listener != null) {
					listener.onGetSuggestionResult(result);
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
