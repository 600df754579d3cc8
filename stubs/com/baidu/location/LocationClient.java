// Stand-in for Baidu Location SDK (com.baidu.location.LocationClient): no Baidu service. Each start()
// hands the registered listeners, on the main looper, a BDLocation made from Android's own last known
// location (the newer of the GPS (if setOpenGps) and network providers' fixes; nothing if there is
// none), again every scan span (>= 1000 ms) while started, and for each new fix Android's
// LocationManager reports while started. With setIsNeedAddress(true) the address comes from Android's
// Geocoder where it has one, else it is the coordinates as text (province and city then null).
// Missing location permission means no fixes.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.LocalGeo;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private boolean updatesRequested;

	private final Runnable fix = new Runnable() {
		public void run() {
			if (!started) {
				return;
			}
			Location last = lastKnown();
			if (last != null) {
				deliver(last);
			}
			if (option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	private final LocationListener systemListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			if (started && location != null) {
				deliver(location);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
		LocalGeo.useContext(this.context);
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option != null ? option : new LocationClientOption();
	}

	public void start() {
		started = true;
		handler.removeCallbacks(fix);
		handler.post(fix);
		requestUpdates();
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(fix);
		LocationManager lm = locationManager();
		if (updatesRequested && lm != null) {
			lm.removeUpdates(systemListener);
		}
		updatesRequested = false;
	}

	private void requestUpdates() {
		LocationManager lm = locationManager();
		if (updatesRequested || lm == null) {
			return;
		}
		long minTime = Math.max(1000, option.scanSpan);
		for (String provider : providers()) {
			try {
				lm.requestLocationUpdates(provider, minTime, 0f, systemListener, Looper.getMainLooper());
				updatesRequested = true;
			} catch (SecurityException e) {
				// no permission: no updates
			} catch (IllegalArgumentException e) {
				// provider missing on this device
			}
		}
	}

	private Location lastKnown() {
		LocationManager lm = locationManager();
		Location best = null;
		if (lm == null) {
			return null;
		}
		for (String provider : providers()) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (SecurityException e) {
				// no permission
			} catch (IllegalArgumentException e) {
				// provider missing
			}
		}
		return best;
	}

	private String[] providers() {
		return option.openGps ? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }
				: new String[] { LocationManager.NETWORK_PROVIDER };
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Latitude and longitude are copied from Android's Location unchanged. The Baidu SDK instead
	 * reports coordinates in its own BD-09 or in the GCJ-02 system.
	 */
	private void deliver(Location l) {
		BDLocation b = new BDLocation();
		b.setLatitude(l.getLatitude());
		b.setLongitude(l.getLongitude());
		b.setRadius(l.hasAccuracy() ? l.getAccuracy() : 0f);
		if (option.needAddress) {
			Address a = LocalGeo.addressAt(context, l.getLatitude(), l.getLongitude());
			String text = a != null ? LocalGeo.addressText(a) : null;
			b.setAddrStr(text != null ? text : LocalGeo.coordinateText(l.getLatitude(), l.getLongitude()));
			if (a != null) {
				b.setProvince(a.getAdminArea());
				b.setCity(a.getLocality());
			}
		}
		LocalGeo.rememberFix(l.getLatitude(), l.getLongitude());
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(b);
		}
	}
}
