package com.elratia.android.taxi.passenger.entity;

import org.json.JSONObject;

/**
 * The released advertisement (Public/GetReleaseAD reply). Nothing reads its values, so none is
 * kept.
 */
public class Advertisement {

	public Advertisement(JSONObject obj) {
	}
}
