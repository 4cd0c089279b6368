// Stand-in for Google Maps Android API v2's Marker: the real one is drawn by Google Play services
// on a device. Keeps its position and icon; its info window is the one the stand-in GoogleMap shows.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap map;
	private final LatLng position;
	private final BitmapDescriptor icon;

	/**
	 * Made by GoogleMap.addMarker.
	 */
	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		position = options.getPosition();
		icon = options.getIcon();
	}

	public LatLng getPosition() {
		return position;
	}

	/**
	 * Not in the real API: lets a test see which pin the marker got.
	 */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public void remove() {
		if (map.getInfoWindowMarker() == this)
			map.showInfoWindow(null);
		map.getMarkers().remove(this);
	}
}
