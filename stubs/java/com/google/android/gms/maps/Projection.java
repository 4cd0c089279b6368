// Stand-in for Google Maps Android API v2's Projection: the real one comes from the renderer of
// Google Play services. Web Mercator from the camera and the view size, with 256 dp per tile.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

	private final CameraPosition camera;
	private final int width, height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	/**
	 * Ignores tilt and bearing, which the real toScreenLocation takes into account.
	 */
	public Point toScreenLocation(LatLng location) {
		double scale = scale(camera.zoom);
		return new Point((int) Math.round((x(location) - x(camera.target)) * scale + width / 2.0),
				(int) Math.round((y(location) - y(camera.target)) * scale + height / 2.0));
	}

	/**
	 * Width of the whole world in pixels at this zoom.
	 */
	static double scale(float zoom) {
		return 256 * Resources.getSystem().getDisplayMetrics().density * Math.pow(2, zoom);
	}

	/**
	 * x and y run from 0 to 1 across the world, y from north to south.
	 */
	static double x(LatLng location) {
		return location.longitude / 360 + 0.5;
	}

	static double y(LatLng location) {
		double sin = Math.sin(Math.toRadians(location.latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double latitude(double y) {
		return Math.toDegrees(Math.atan(Math.sinh((0.5 - y) * 2 * Math.PI)));
	}
}
