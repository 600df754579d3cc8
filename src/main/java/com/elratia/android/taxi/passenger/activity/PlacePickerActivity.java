/*
 * Shared base for choosing a place by name and coordinates. Subclasses supply the layout, the
 * known places and what a pick does. onCreate wires up the known-places list, a Baidu suggestion
 * search run on each text change, and a geocoder that turns a clicked suggestion into coordinates.
 * Both routes end in onPlacePicked, and the two search objects live until onDestroy releases them.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.adapter.AdapterSuggestionAddress;
import com.elratia.android.taxi.passenger.entity.AddressInfo;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the place pickers (EndPlaceActivity, ReserveEndPlaceActivity, MyOptionLocationActivity):
 * a keyword box with the Baidu suggestion search in the located city (a picked suggestion is
 * geocoded to coordinates) and, while the box is empty, a list of known places (saved and
 * recent addresses). The subclass says which places it knows and what a pick does.
 */
public abstract class PlacePickerActivity extends Activity implements Constant {

	protected MyApp myApp;
	/**
	 * Never assigned here; a subclass that posts messages sets it itself.
	 */
	protected Handler handler;

	private EditText keywordEdit;
	private ListView suggestionListView;
	private ListView placeListView;
	/**
	 * Holds only complete entries, index-aligned with the names shown, so a click position maps
	 * straight to its place.
	 */
	private List<AddressInfo> places = new ArrayList<AddressInfo>();
	/**
	 * The key of the last clicked suggestion, used as the picked name so the pick keeps the text
	 * the user chose rather than the geocoder's address.
	 */
	private String pickedKey;

	private SuggestionSearch mSuggestionSearch;
	private GeoCoder mSearch;

	/** The layout; it holds title, backLayout, keywordEdit, listView and historyAddrListView. */
	protected abstract int getLayoutId();

	/** Places offered while no keyword is typed. */
	protected abstract List<AddressInfo> getKnownPlaces();

	/** A place was picked: name and Baidu (bd09ll) coordinates as text. */
	protected abstract void onPlacePicked(String name, String lati, String longi);

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass layout must be set before the findViewById calls below.
		setContentView(getLayoutId());
		myApp = (MyApp) getApplication();

		keywordEdit = (EditText) findViewById(R.id.keywordEdit);
		suggestionListView = (ListView) findViewById(R.id.listView);
		placeListView = (ListView) findViewById(R.id.historyAddrListView);

		((LinearLayout) findViewById(R.id.backLayout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		List<AddressInfo> known = getKnownPlaces();
		List<String> names = new ArrayList<String>();
		if (known != null) {
			for (AddressInfo info : known) {
				// Entries missing a name or either coordinate are dropped, which keeps places and
				// names the same length.
				if (info != null && info.getName() != null && info.getLati() != null && info.getLongi() != null) {
					places.add(info);
					names.add(info.getName());
				}
			}
		}
		placeListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		placeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AddressInfo info = places.get(position);
				onPlacePicked(info.getName(), info.getLati(), info.getLongi());
			}
		});

		mSuggestionSearch = SuggestionSearch.newInstance();
		mSuggestionSearch.setOnGetSuggestionResultListener(new OnGetSuggestionResultListener() {
			public void onGetSuggestionResult(SuggestionResult res) {
				// An empty reply is ignored, leaving the previous suggestions on screen.
				if (res == null || res.getAllSuggestions() == null) {
					return;
				}
				setSuggestionList(res.getAllSuggestions());
			}
		});
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			public void onGetGeoCodeResult(GeoCodeResult result) {
				if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR && result.getLocation() != null) {
					// The geocoder's own address is used only when no suggestion key has been
					// recorded.
					String name = pickedKey != null ? pickedKey : result.getAddress();
					onPlacePicked(name, result.getLocation().latitude + "", result.getLocation().longitude + "");
				} else {
					// On failure nothing is picked and the screen stays open.
					myApp.displayToast("未找到该地点。");
				}
			}

			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			}
		});

		keywordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String keyword = s.toString().trim();
				// Text that is only whitespace counts as empty and brings the known places back.
				if (keyword.length() == 0) {
					suggestionListView.setVisibility(View.GONE);
					placeListView.setVisibility(View.VISIBLE);
				} else {
					placeListView.setVisibility(View.GONE);
					suggestionListView.setVisibility(View.VISIBLE);
					// Each edit sends a new request, and each reply replaces the suggestion list
					// when it arrives.
					mSuggestionSearch.requestSuggestion(new SuggestionSearchOption().keyword(keyword).city(getCity()));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	/** The located city; the same default as EditAddressActivity when none is known. */
	private String getCity() {
		String city = null;
		if (myApp.getCurLocation() != null) {
			city = myApp.getCurLocation().getCity();
		}
		// The literal text "null" is treated as unknown too, and either case falls back to the
		// fixed default city.
		if (city == null || city.equals("null")) {
			city = "贵阳";
		}
		return city;
	}

	private void setSuggestionList(final List<SuggestionResult.SuggestionInfo> list) {
		// A new adapter and listener come with each reply; the listener captures that reply's
		// list, so a position matches what is displayed.
		suggestionListView.setAdapter(new AdapterSuggestionAddress(this, list));
		suggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SuggestionResult.SuggestionInfo info = list.get(position);
				if (info == null) {
					return;
				}
				pickedKey = info.key;
				// Geocodes within the suggestion's own city when it has one, otherwise within the
				// located city.
				mSearch.geocode(new GeoCodeOption().city(info.city != null ? info.city : getCity()).address(info.key));
			}
		});
	}

	/** Saved home/company/other addresses, then the given extra ones. */
	protected List<AddressInfo> savedPlaces(List<AddressInfo> more) {
		List<AddressInfo> list = new ArrayList<AddressInfo>();
		// Saved addresses come first, then the extra ones, in the order the lists give them.
		List<AddressInfo> saved = myApp.getLocalAddress();
		if (saved != null) {
			list.addAll(saved);
		}
		if (more != null) {
			list.addAll(more);
		}
		return list;
	}

	@Override
	protected void onDestroy() {
		// Both search objects are released here, so no search result can arrive after the screen
		// is gone.
		mSearch.destroy();
		mSuggestionSearch.destroy();
		super.onDestroy();
	}
}
