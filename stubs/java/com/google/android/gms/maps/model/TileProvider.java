// Stand-in for Google Maps Android API v2's TileProvider: the real one comes with the maps library
// of Google Play services.
package com.google.android.gms.maps.model;

public interface TileProvider {

	Tile getTile(int x, int y, int zoom);
}
