// Stand-in for Google Maps Android API v2's BitmapDescriptor: the real one hands an image to the
// renderer of Google Play services. Keeps the bitmap it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Not in the real API.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
