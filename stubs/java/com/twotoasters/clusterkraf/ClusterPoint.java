// Stand-in for Clusterkraf's ClusterPoint (com.twotoasters.clusterkraf, not to be had here): the
// input points that share one marker.
package com.twotoasters.clusterkraf;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class ClusterPoint {

	final List<InputPoint> points = new ArrayList<InputPoint>();
	/**
	 * Screen position of the first point: the others joined it.
	 */
	final Point screenPosition;

	ClusterPoint(InputPoint first, Point screenPosition) {
		points.add(first);
		this.screenPosition = screenPosition;
	}

	public int size() {
		return points.size();
	}

	public InputPoint getPointAtOffset(int index) {
		return points.get(index);
	}

	/**
	 * The mean of the points' positions, where the marker stands.
	 */
	LatLng getMapPosition() {
		double lat = 0, lon = 0;
		for (InputPoint p : points) {
			lat += p.getMapPosition().latitude;
			lon += p.getMapPosition().longitude;
		}
		return new LatLng(lat / points.size(), lon / points.size());
	}
}
