/*
 * Start-point picker: it offers the located address first and then the saved places. A pick is
 * stored as the current address, the last coordinates and a new current location before RESULT_OK.
 */
package com.elratia.android.taxi.passenger.activity;

import com.baidu.location.BDLocation;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.AddressInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Start point for calling a taxi (HomeActivity, request 901). Offers the located position and
 * the saved places besides the search; the pick becomes MyApp's current address and last
 * position (and current location), then RESULT_OK (HomeActivity re-centres on it and reloads the cars near it).
 */
public class MyOptionLocationActivity extends PlacePickerActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.my_option_address;
	}

	@Override
	protected List<AddressInfo> getKnownPlaces() {
		List<AddressInfo> located = new ArrayList<AddressInfo>();
		BDLocation location = myApp.getCurLocation();
		// Offered only when the fix has an address string; the coordinates are turned into text,
		// so 26.5 becomes "26.5".
		if (location != null && location.getAddrStr() != null) {
			AddressInfo here = new AddressInfo();
			here.setName(location.getAddrStr());
			here.setLati(location.getLatitude() + "");
			here.setLongi(location.getLongitude() + "");
			located.add(here);
		}
		List<AddressInfo> list = new ArrayList<AddressInfo>(located);
		// null asks for no places beyond the saved ones.
		list.addAll(savedPlaces(null));
		return list;
	}

	@Override
	protected void onPlacePicked(String name, String lati, String longi) {
		AddressInfo address = new AddressInfo();
		address.setName(name);
		address.setLati(lati);
		address.setLongi(longi);
		myApp.setCurAddressInfo(address);
		// lati and longi arrive as decimal text from a known place or a geocode result and are
		// parsed back to numbers here.
		myApp.setLastLatiLongi(Double.parseDouble(lati), Double.parseDouble(longi));
		// HomeActivity re-centres the map on the current location (animateMapCenter), and the map's
		// new centre becomes the start: so the pick stands as the current location until the next fix.
		BDLocation old = myApp.getCurLocation();
		BDLocation picked = new BDLocation();
		picked.setLatitude(Double.parseDouble(lati));
		picked.setLongitude(Double.parseDouble(longi));
		picked.setAddrStr(name);
		// City and province are carried over from the previous fix because the picked place has
		// none; with no previous fix they stay unset.
		if (old != null) {
			picked.setCity(old.getCity());
			picked.setProvince(old.getProvince());
		}
		myApp.setCurLocation(picked);
		setResult(RESULT_OK);
		finish();
	}
}
