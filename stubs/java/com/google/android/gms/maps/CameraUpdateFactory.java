// Stand-in for Google Maps Android API v2's CameraUpdateFactory: the real one comes with the maps
// library of Google Play services. Bounds are fitted in Web Mercator like the Projection stand-in.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate() {
			CameraPosition apply(GoogleMap map) {
				return new CameraPosition(latLng, zoom);
			}
		};
	}

	/**
	 * Fits the bounds into the map's view.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			CameraPosition apply(GoogleMap map) {
				// With a map not yet laid out (width 0), the Maps API throws
				// IllegalStateException; here fit runs anyway on the zero size.
				return fit(bounds, map.width(), map.height(), padding);
			}
		};
	}

	/**
	 * Fits the bounds into a width x height box in the middle of the map.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
		return new CameraUpdate() {
			CameraPosition apply(GoogleMap map) {
				return fit(bounds, width, height, padding);
			}
		};
	}

	private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
		double west = Projection.x(bounds.southwest), east = Projection.x(bounds.northeast);
		double north = Projection.y(bounds.northeast), south = Projection.y(bounds.southwest);
		double scale = Math.min((width - 2 * padding) / (east - west), (height - 2 * padding) / (south - north));
		LatLng center = new LatLng(Projection.latitude((north + south) / 2),
				(bounds.southwest.longitude + bounds.northeast.longitude) / 2);
		return new CameraPosition(center, (float) (Math.log(scale / Projection.scale(0)) / Math.log(2)));
	}
}
