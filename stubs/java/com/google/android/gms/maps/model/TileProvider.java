// Stand-in for Google Maps Android API v2's TileProvider: the real one comes with the maps library
// of Google Play services.
package com.google.android.gms.maps.model;

public interface TileProvider {

	/** Returned where there is no tile to draw, so the map does not ask for it again. */
	Tile NO_TILE = new Tile(-1, -1, null);

	Tile getTile(int x, int y, int zoom);
}
