// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.map.offline.MKOfflineMap): keeps, in memory for the
// process, the cities a download screen asked for and their download states. searchCity(name) makes a
// city record for the name (ids count up from 1; the same name keeps its id); getOfflineCityList() lists
// the cities made so far. There are no map data to fetch: start() queues a city (one downloads at a time,
// others wait) and its ratio rises 10% every half second on the main looper until finished; pause()
// suspends it, remove() forgets its state. Each change is reported to the listeners given to init().
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {
	public static final int TYPE_DOWNLOAD_UPDATE = 0;
	private static final int STEP_PERCENT = 10;
	private static final long STEP_MS = 500;

	private static final Map<String, MKOLSearchRecord> cities = new LinkedHashMap<String, MKOLSearchRecord>();
	private static final Map<Integer, MKOLUpdateElement> states = new LinkedHashMap<Integer, MKOLUpdateElement>();
	private static final ArrayList<MKOfflineMap> live = new ArrayList<MKOfflineMap>();
	private static Handler handler;
	private static final Runnable step = new Runnable() {
		public void run() {
			advance();
		}
	};

	private MKOfflineMapListener listener;

	public MKOfflineMap() {
	}

	public boolean init(MKOfflineMapListener listener) {
		this.listener = listener;
		if (!live.contains(this)) {
			live.add(this);
		}
		return true;
	}

	public void destroy() {
		listener = null;
		live.remove(this);
	}

	/** The city of that name (made on first request); null for an empty name. */
	public ArrayList<MKOLSearchRecord> searchCity(String name) {
		if (name == null || name.trim().length() == 0) {
			return null;
		}
		String key = name.trim();
		MKOLSearchRecord record = cities.get(key);
		// Any non-empty name gets a city record here, even one that names no real city, while the
		// Baidu SDK answers null for a name it does not offer.
		if (record == null) {
			record = new MKOLSearchRecord();
			// IDs run 1, 2, 3 in the order names are first searched, unlike the Baidu SDK, whose
			// ids are its own fixed city codes.
			record.cityID = cities.size() + 1;
			record.cityName = key;
			cities.put(key, record);
		}
		ArrayList<MKOLSearchRecord> found = new ArrayList<MKOLSearchRecord>();
		found.add(record);
		return found;
	}

	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		// Only the cities searched so far are listed, unlike the Baidu SDK, which lists every city
		// it offers for download.
		return new ArrayList<MKOLSearchRecord>(cities.values());
	}

	public boolean start(int cityID) {
		MKOLSearchRecord record = recordOf(cityID);
		if (record == null) {
			return false;
		}
		MKOLUpdateElement e = states.get(cityID);
		if (e == null) {
			e = new MKOLUpdateElement();
			e.cityID = cityID;
			e.cityName = record.cityName;
			e.size = record.size;
			states.put(cityID, e);
		}
		if (e.status == MKOLUpdateElement.FINISHED || e.status == MKOLUpdateElement.DOWNLOADING) {
			return true;
		}
		e.status = downloading() == null ? MKOLUpdateElement.DOWNLOADING : MKOLUpdateElement.WAITING;
		schedule();
		report(cityID);
		return true;
	}

	public boolean pause(int cityID) {
		MKOLUpdateElement e = states.get(cityID);
		if (e == null || (e.status != MKOLUpdateElement.DOWNLOADING && e.status != MKOLUpdateElement.WAITING)) {
			return false;
		}
		e.status = MKOLUpdateElement.SUSPENDED;
		report(cityID);
		promoteNext();
		return true;
	}

	public boolean remove(int cityID) {
		if (states.remove(cityID) == null) {
			return false;
		}
		report(cityID);
		promoteNext();
		return true;
	}

	public MKOLUpdateElement getUpdateInfo(int cityID) {
		MKOLUpdateElement e = states.get(cityID);
		return e == null ? null : copy(e);
	}

	private static MKOLSearchRecord recordOf(int cityID) {
		for (MKOLSearchRecord r : cities.values()) {
			if (r.cityID == cityID) {
				return r;
			}
		}
		return null;
	}

	private static MKOLUpdateElement downloading() {
		for (MKOLUpdateElement e : states.values()) {
			if (e.status == MKOLUpdateElement.DOWNLOADING) {
				return e;
			}
		}
		return null;
	}

	private static void promoteNext() {
		if (downloading() != null) {
			return;
		}
		for (MKOLUpdateElement e : states.values()) {
			if (e.status == MKOLUpdateElement.WAITING) {
				e.status = MKOLUpdateElement.DOWNLOADING;
				schedule();
				report(e.cityID);
				return;
			}
		}
	}

	private static void schedule() {
		if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
			handler = new Handler(Looper.getMainLooper());
		}
		handler.removeCallbacks(step);
		if (downloading() != null) {
			handler.postDelayed(step, STEP_MS);
		}
	}

	private static void advance() {
		MKOLUpdateElement e = downloading();
		if (e == null) {
			return;
		}
		e.ratio = Math.min(100, e.ratio + STEP_PERCENT);
		if (e.ratio == 100) {
			e.status = MKOLUpdateElement.FINISHED;
		}
		report(e.cityID);
		promoteNext();
		schedule();
	}

	private static void report(int cityID) {
		for (MKOfflineMap m : new ArrayList<MKOfflineMap>(live)) {
			if (m.listener != null) {
				m.listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID);
			}
		}
	}

	private static MKOLUpdateElement copy(MKOLUpdateElement e) {
		MKOLUpdateElement c = new MKOLUpdateElement();
		c.cityID = e.cityID;
		c.cityName = e.cityName;
		c.status = e.status;
		c.ratio = e.ratio;
		c.size = e.size;
		return c;
	}
}
