// Stand-in for Google Maps Android API v2's TileOverlay: the real one is drawn by Google Play
// services on a device. Keeps whether it is visible.
package com.google.android.gms.maps.model;

public final class TileOverlay {

	private boolean visible = true;

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
