/*
 * Destination picker for an order that is being reserved or confirmed. The base class does the
 * picking, and this class supplies the layout and the saved end addresses. The chosen place is
 * written into the order that MyApp holds.
 */
package com.elratia.android.taxi.passenger.activity;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.AddressInfo;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;

import java.util.List;

/**
 * Destination of a reserved or confirmed order (ReserveActivity, OrderComfirmActivity, request
 * 907), twin of ReserveStartPlaceActivity: the picked place is written as the end of MyApp's
 * current order, then RESULT_OK (the caller reads it back from the order).
 */
public class ReserveEndPlaceActivity extends PlacePickerActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.reserve_end_place;
	}

	@Override
	protected List<AddressInfo> getKnownPlaces() {
		// The suggestions are the addresses saved locally under "endAddr", converted by the base's
		// savedPlaces.
		return savedPlaces(myApp.getLocalAddress("endAddr"));
	}

	@Override
	protected void onPlacePicked(String name, String lati, String longi) {
		// Assumes MyApp already holds a current order; the same object is updated and stored back
		// before the result is set.
		TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
		taxiOrder.setEndAddr(name);
		taxiOrder.setEndLat(lati);
		taxiOrder.setEndLng(longi);
		myApp.setCurTaxiOrder(taxiOrder);
		setResult(RESULT_OK);
		finish();
	}
}
