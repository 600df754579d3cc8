// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.map.InfoWindow): a View shown on the map with
// its bottom centre at a position (MapView hosts it as a child while it is shown).
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public final class InfoWindow {
	final View view;
	final LatLng position;
	/**
	 * Stored only; nothing here calls it, while Baidu calls it when the window is tapped.
	 */
	final OnInfoWindowClickListener listener;

	public InfoWindow(View view, LatLng position, OnInfoWindowClickListener listener) {
		this.view = view;
		this.position = position;
		this.listener = listener;
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick();
	}
}
