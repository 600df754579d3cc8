// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.search.geocode.ReverseGeoCodeResult): the address
// of a point, its province/city and nearby places.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {
	private final String address;
	private final LatLng location;
	private final AddressComponent detail;
	private final List<PoiInfo> pois;

	ReverseGeoCodeResult(String address, LatLng location, AddressComponent detail, List<PoiInfo> pois) {
		this.address = address;
		this.location = location;
		this.detail = detail;
		this.pois = pois;
	}

	public String getAddress() {
		return address;
	}

	public LatLng getLocation() {
		return location;
	}

	public AddressComponent getAddressDetail() {
		return detail;
	}

	public List<PoiInfo> getPoiList() {
		return pois;
	}

	/**
	 * Only province and city exist in this stub; the Baidu SDK's AddressComponent also has
	 * district, street and streetNumber.
	 */
	public static class AddressComponent {
		public String province = "";
		public String city = "";
	}
}
