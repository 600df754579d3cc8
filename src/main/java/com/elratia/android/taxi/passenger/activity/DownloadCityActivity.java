/*
 * Lets the user download Baidu offline city maps in two tabs: one lists every offered city that
 * has a download state, the other lists offered cities (or one province's cities) with a search by
 * name. Clicks on a leaf city, and the adapters' calls back into start and stop, go through
 * MKOfflineMap. Its progress reports arrive in onGetOfflineMapState, which rebuilds the downloaded
 * list each time. curDownloadCityId marks the one city last started from here, and topCities keeps
 * the top-level list while a province is open so the back key can return to it.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.adapter.AdapterCity;
import com.elratia.android.taxi.passenger.adapter.AdapterDownloadCity;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline city maps (MySettingActivity): tab "downloads" lists the cities with a download state
 * (AdapterCity: progress, pause/go on), tab "cities" lists the cities offered (AdapterDownloadCity;
 * a province opens its cities) and finds one by name. AdapterCity and AdapterDownloadCity call
 * start(cityId), stop(cityId) and getCurDownloadCityId() back; MKOfflineMap does the downloading
 * and reports progress to onGetOfflineMapState.
 */
public class DownloadCityActivity extends Activity implements Constant, MKOfflineMapListener {

	private MyApp myApp;
	private MKOfflineMap mOffline;
	/**
	 * 0 means no city is downloading from here; it is set only when mOffline.start accepts the id.
	 */
	private int curDownloadCityId = 0;

	private LinearLayout downloadedLayout;
	private LinearLayout cityListLayout;
	private TextView downloadTab;
	private TextView cityListTab;
	private EditText cityEdit;

	/**
	 * Filled only by refreshDownloaded; adapterCity holds this same list object, so it is cleared
	 * and refilled in place, never replaced.
	 */
	private List<MKOLSearchRecord> downloadedCities = new ArrayList<MKOLSearchRecord>();
	/**
	 * Shared with adapterDownloadCity and the item-click handler, which indexes it by position;
	 * showCities swaps its contents in place.
	 */
	private List<MKOLSearchRecord> cities = new ArrayList<MKOLSearchRecord>();
	/** The top-level list while a province's cities are shown, else null. */
	private List<MKOLSearchRecord> topCities;
	private AdapterCity adapterCity;
	private AdapterDownloadCity adapterDownloadCity;

	public int getCurDownloadCityId() {
		return curDownloadCityId;
	}

	/** Starts (or goes on with) the download of a city and shows the downloads tab. */
	public void start(int cityId) {
		// With no network nothing is started and the tab is left as it is.
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
			return;
		}
		// The id is remembered only if the library accepted the start, but the list and tab are
		// refreshed either way, so a city already known to the library still shows.
		if (mOffline.start(cityId)) {
			curDownloadCityId = cityId;
		}
		refreshDownloaded();
		showTab(true);
	}

	/** Pauses the download of a city. */
	public void stop(int cityId) {
		// The marker is cleared only when the paused city is the current one, so pausing another
		// entry leaves it alone.
		mOffline.pause(cityId);
		if (curDownloadCityId == cityId) {
			curDownloadCityId = 0;
		}
		refreshDownloaded();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_city);
		myApp = (MyApp) getApplication();
		// init ties this activity to the library as the listener for onGetOfflineMapState, and it
		// must run before any list or adapter below uses mOffline.
		mOffline = new MKOfflineMap();
		mOffline.init(this);

		downloadedLayout = (LinearLayout) findViewById(R.id.downloadedLayout);
		cityListLayout = (LinearLayout) findViewById(R.id.cityListLayout);
		downloadTab = (TextView) findViewById(R.id.download_txt);
		cityListTab = (TextView) findViewById(R.id.cityList_txt);
		cityEdit = (EditText) findViewById(R.id.cityEdit);
		ListView downloadedList = (ListView) findViewById(R.id.downloadedList);
		ListView cityList = (ListView) findViewById(R.id.curCityList);

		// If the library offers no city list, this falls back to a search for the located city;
		// with no location as well, the list stays empty.
		addAll(cities, mOffline.getOfflineCityList());
		if (cities.isEmpty() && myApp.getCurLocation() != null) {
			addAll(cities, mOffline.searchCity(myApp.getCurLocation().getCity()));
		}
		adapterCity = new AdapterCity(this, downloadedCities, mOffline);
		downloadedList.setAdapter(adapterCity);
		adapterDownloadCity = new AdapterDownloadCity(this, cities, cityList);
		cityList.setAdapter(adapterDownloadCity);
		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MKOLSearchRecord record = cities.get(position);
				// A record with child cities is a province. The first level opened saves a copy of
				// the top list for the back key, and nested levels keep that first copy.
				if (record.childCities != null && record.childCities.size() > 0) {
					if (topCities == null) {
						topCities = new ArrayList<MKOLSearchRecord>(cities);
					}
					showCities(record.childCities);
				} else {
					// A leaf city starts downloading and switches to the downloads tab.
					start(record.cityID);
				}
			}
		});

		((LinearLayout) findViewById(R.id.backLayout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		downloadTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab(true);
			}
		});
		cityListTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab(false);
			}
		});
		((Button) findViewById(R.id.cityListBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = cityEdit.getText().toString().trim();
				if (name.length() == 0) {
					return;
				}
				List<MKOLSearchRecord> found = mOffline.searchCity(name);
				if (found == null || found.isEmpty()) {
					myApp.displayToast("该城市暂无离线地图。");
				} else {
					// A search result becomes the new top level, so back after a search closes the
					// screen instead of restoring the earlier list.
					topCities = null;
					showCities(found);
				}
			}
		});

		// Opens on the downloads tab when any city already has a download state, otherwise on the
		// city list.
		refreshDownloaded();
		showTab(!downloadedCities.isEmpty());
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		// For TYPE_DOWNLOAD_UPDATE the state argument is the city id, which is why it is passed to
		// getUpdateInfo and compared with curDownloadCityId.
		if (type == MKOfflineMap.TYPE_DOWNLOAD_UPDATE) {
			MKOLUpdateElement update = mOffline.getUpdateInfo(state);
			// The marker clears when the city's entry is gone or its ratio has reached 100; for
			// example, ratio 100 clears it and ratio 99 keeps it.
			if (state == curDownloadCityId && (update == null || update.ratio >= 100)) {
				curDownloadCityId = 0;
			}
			refreshDownloaded();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While a province is shown, back restores the saved top list and consumes the key;
		// otherwise the normal back handling closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && topCities != null) {
			List<MKOLSearchRecord> top = topCities;
			topCities = null;
			showCities(top);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Releases the offline map; no mOffline call may follow this.
		mOffline.destroy();
		super.onDestroy();
	}

	private void showTab(boolean downloads) {
		downloadedLayout.setVisibility(downloads ? View.VISIBLE : View.GONE);
		cityListLayout.setVisibility(downloads ? View.GONE : View.VISIBLE);
		downloadTab.setSelected(downloads);
		cityListTab.setSelected(!downloads);
	}

	private void showCities(List<MKOLSearchRecord> list) {
		// The source is copied first so its entries survive even if it is the very list being
		// cleared on the next line.
		List<MKOLSearchRecord> copy = new ArrayList<MKOLSearchRecord>(list);
		cities.clear();
		cities.addAll(copy);
		adapterDownloadCity.notifyDataSetChanged();
	}

	/** The offered cities (and provinces' cities) that have a download state. */
	private void refreshDownloaded() {
		// Rebuilt from scratch on every call so it mirrors the library's current update entries; a
		// city whose entry was removed drops out on the next refresh.
		downloadedCities.clear();
		collectDownloaded(mOffline.getOfflineCityList());
		adapterCity.notifyDataSetChanged();
	}

	/**
	 * Walks the tree depth first: each record with an update entry is added, then its child cities
	 * are visited, so a province and its cities can both appear.
	 */
	private void collectDownloaded(List<MKOLSearchRecord> list) {
		if (list == null) {
			return;
		}
		for (MKOLSearchRecord record : list) {
			if (mOffline.getUpdateInfo(record.cityID) != null) {
				downloadedCities.add(record);
			}
			collectDownloaded(record.childCities);
		}
	}

	/**
	 * A null source adds nothing.
	 */
	private static void addAll(List<MKOLSearchRecord> to, List<MKOLSearchRecord> from) {
		if (from != null) {
			to.addAll(from);
		}
	}
}
