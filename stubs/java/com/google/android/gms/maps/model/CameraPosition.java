// Stand-in for Google Maps Android API v2's CameraPosition: the real one comes with the maps
// library of Google Play services. Target and zoom; the stand-in map neither tilts nor turns.
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	/**
	 * Real constructor throws on null target.
	 */
	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
