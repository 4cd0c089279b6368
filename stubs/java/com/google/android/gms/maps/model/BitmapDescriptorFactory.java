// Stand-in for Google Maps Android API v2's BitmapDescriptorFactory: the real one comes with the
// maps library of Google Play services.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	/**
	 * Needs no maps initialization here.
	 */
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
