// Stand-in for Google Maps Android API v2's TileOverlayOptions: the real one comes with the maps
// library of Google Play services. Nothing draws tiles here, so the options keep nothing.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		return this;
	}

	public TileOverlayOptions fadeIn(boolean fadeIn) {
		return this;
	}

	public TileOverlayOptions zIndex(float zIndex) {
		return this;
	}
}
