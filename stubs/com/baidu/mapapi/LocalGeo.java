// Part of the Baidu SDK stand-ins (not a Baidu API): shared helpers for the map, search and location
// stand-ins. Great-circle distance, Android's own Geocoder where it is present, the last position fix
// the location stand-in delivered, and places learnt from suggestion answers.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.baidu.mapapi.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class LocalGeo {
	private static final double EARTH_RADIUS_M = 6371008.8;
	private static Context appContext;
	private static LatLng lastFix;
	private static final Map<String, LatLng> places = new HashMap<String, LatLng>();

	private LocalGeo() {
	}

	public static synchronized void useContext(Context context) {
		if (context != null) {
			Context app = context.getApplicationContext();
			appContext = app != null ? app : context;
		}
	}

	public static synchronized Context context() {
		return appContext;
	}

	public static synchronized void rememberFix(double lat, double lng) {
		lastFix = new LatLng(lat, lng);
	}

	public static synchronized LatLng lastFix() {
		return lastFix;
	}

	public static synchronized void rememberPlace(String city, String name, LatLng where) {
		places.put(placeKey(city, name), where);
	}

	public static synchronized LatLng knownPlace(String city, String name) {
		return places.get(placeKey(city, name));
	}

	private static String placeKey(String city, String name) {
		return (city == null ? "" : city.trim()) + "|" + (name == null ? "" : name.trim());
	}

	/** Haversine distance in metres. */
	public static double distance(LatLng a, LatLng b) {
		double p1 = Math.toRadians(a.latitude), p2 = Math.toRadians(b.latitude);
		double dp = p2 - p1, dl = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** The point reached from start going the given metres along the given bearing (degrees). */
	public static LatLng move(LatLng start, double bearingDeg, double metres) {
		double d = metres / EARTH_RADIUS_M, br = Math.toRadians(bearingDeg);
		double p1 = Math.toRadians(start.latitude), l1 = Math.toRadians(start.longitude);
		double p2 = Math.asin(Math.sin(p1) * Math.cos(d) + Math.cos(p1) * Math.sin(d) * Math.cos(br));
		double l2 = l1 + Math.atan2(Math.sin(br) * Math.sin(d) * Math.cos(p1), Math.cos(d) - Math.sin(p1) * Math.sin(p2));
		return new LatLng(Math.toDegrees(p2), Math.toDegrees(l2));
	}

	public static String coordinateText(double lat, double lng) {
		return String.format(Locale.US, "%.5f, %.5f", lat, lng);
	}

	/** Android's reverse geocoding, or null when it has no answer. Runs on the calling thread. */
	public static Address addressAt(Context context, double lat, double lng) {
		Geocoder geocoder = geocoder(context);
		if (geocoder == null) {
			return null;
		}
		try {
			List<Address> list = geocoder.getFromLocation(lat, lng, 1);
			return list == null || list.isEmpty() ? null : list.get(0);
		} catch (IOException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Android's forward geocoding; an empty list when it has no answer. Runs on the calling thread. */
	public static List<Address> addressesNamed(Context context, String text, int max) {
		List<Address> found = new ArrayList<Address>();
		Geocoder geocoder = geocoder(context);
		if (geocoder == null || text == null || text.trim().length() == 0) {
			return found;
		}
		try {
			List<Address> list = geocoder.getFromLocationName(text, max);
			if (list != null) {
				found.addAll(list);
			}
		} catch (IOException e) {
			// no answer
		} catch (IllegalArgumentException e) {
			// no answer
		}
		return found;
	}

	/** First address line, else the parts Android filled in, else null. */
	public static String addressText(Address a) {
		if (a.getMaxAddressLineIndex() >= 0 && a.getAddressLine(0) != null) {
			return a.getAddressLine(0);
		}
		StringBuilder sb = new StringBuilder();
		String[] parts = { a.getAdminArea(), a.getLocality(), a.getSubLocality(), a.getThoroughfare(), a.getFeatureName() };
		for (String p : parts) {
			if (p != null && sb.indexOf(p) < 0) {
				sb.append(p);
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	private static Geocoder geocoder(Context context) {
		Context c = context != null ? context : context();
		if (c == null || !Geocoder.isPresent()) {
			return null;
		}
		return new Geocoder(c, Locale.getDefault());
	}
}
