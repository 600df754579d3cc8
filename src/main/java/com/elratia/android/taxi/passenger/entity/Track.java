/*
 * The constructor ignores its argument entirely; instances carry no state and are interchangeable.
 */
package com.elratia.android.taxi.passenger.entity;

import org.json.JSONObject;

/**
 * One point of a finished ride's track (Order/GetHistoryDataByTerminal "HistoryData" item).
 * The screens only count the points, so no value of the item is kept.
 */
public class Track {

	public Track(JSONObject obj) {
	}
}
