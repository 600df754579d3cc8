// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.search.geocode.GeoCoder): no Baidu service. It
// answers on the main looper from its input: reverse geocoding names the point with Android's own
// Geocoder when that has an answer, else with the coordinates as text, and gives that name as the one
// place of interest, at the point itself; geocoding takes the place a suggestion answer or Android's
// Geocoder gave for the address, else a point derived from the address text (a fixed bearing and
// 0.5-5 km distance from its hash) around the last location fix; with no fix at all it answers
// RESULT_NOT_FOUND. Android's Geocoder runs on the calling thread.
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.LocalGeo;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;

public class GeoCoder {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;
	private boolean destroyed;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean geocode(GeoCodeOption option) {
		if (destroyed || option == null || option.address == null) {
			return false;
		}
		String city = option.city == null ? "" : option.city;
		LatLng where = LocalGeo.knownPlace(city, option.address);
		if (where == null) {
			for (Address a : LocalGeo.addressesNamed(null, city.length() > 0 ? option.address + ", " + city : option.address, 1)) {
				if (a.hasLatitude() && a.hasLongitude()) {
					where = new LatLng(a.getLatitude(), a.getLongitude());
				}
			}
		}
		if (where == null && LocalGeo.lastFix() != null) {
			// The Baidu SDK looks the address up on its servers; here the hash picks the point:
			// low 16 bits of 16384 give bearing 16384 × 360 / 65536 = 90°, and high bits of 5000
			// give 500 + 5000 % 4500 = 1000 m, so the same text in the same city always lands on
			// the same spot.
			int h = (city + "|" + option.address).hashCode();
			where = LocalGeo.move(LocalGeo.lastFix(), (h & 0xffff) * 360.0 / 0x10000, 500 + ((h >>> 16) % 4500));
		}
		final GeoCodeResult result = new GeoCodeResult(option.address, where);
		if (where == null) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		}
		handler.post(new Runnable() {
			public void run() {
				if (!destroyed && listener != null) {
					listener.onGetGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		if (destroyed || option == null || option.location == null) {
			return false;
		}
		LatLng at = option.location;
		ReverseGeoCodeResult.AddressComponent detail = new ReverseGeoCodeResult.AddressComponent();
		String text = null;
		Address a = LocalGeo.addressAt(null, at.latitude, at.longitude);
		if (a != null) {
			text = LocalGeo.addressText(a);
			detail.province = a.getAdminArea() == null ? "" : a.getAdminArea();
			detail.city = a.getLocality() == null ? "" : a.getLocality();
		}
		if (text == null) {
			text = LocalGeo.coordinateText(at.latitude, at.longitude);
		}
		PoiInfo place = new PoiInfo();
		place.name = text;
		place.location = at;
		ArrayList<PoiInfo> pois = new ArrayList<PoiInfo>();
		pois.add(place);
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(text, at, detail, pois);
		handler.post(new Runnable() {
			public void run() {
				if (!destroyed && listener != null) {
					listener.onGetReverseGeoCodeResult(result);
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
