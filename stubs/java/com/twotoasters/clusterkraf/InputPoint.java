// Stand-in for Clusterkraf's InputPoint (com.twotoasters.clusterkraf, not to be had here): a point
// to cluster with a tag of the caller's.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.LatLng;

public class InputPoint {

	private final LatLng mapPosition;
	private Object tag;

	public InputPoint(LatLng mapPosition) {
		this.mapPosition = mapPosition;
	}

	public LatLng getMapPosition() {
		return mapPosition;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}
}
