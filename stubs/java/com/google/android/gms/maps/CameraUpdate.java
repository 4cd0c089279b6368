// Stand-in for Google Maps Android API v2's CameraUpdate: the real one is carried out by Google
// Play services. Here it computes the new camera from the map at once.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

	CameraUpdate() {
	}

	abstract CameraPosition apply(GoogleMap map);
}
