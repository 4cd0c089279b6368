// Stand-in for Google Maps Android API v2's PolylineOptions: the real one comes with the maps
// library of Google Play services. Keeps the points; colour, width and z-index only matter for drawing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	private final List<LatLng> points = new ArrayList<LatLng>();

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points)
			this.points.add(point);
		return this;
	}

	public PolylineOptions color(int color) {
		return this;
	}

	public PolylineOptions width(float width) {
		return this;
	}

	public PolylineOptions zIndex(float zIndex) {
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
