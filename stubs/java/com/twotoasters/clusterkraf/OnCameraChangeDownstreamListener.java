// Stand-in for Clusterkraf's OnCameraChangeDownstreamListener (com.twotoasters.clusterkraf, not to
// be had here): hears camera changes after Clusterkraf has clustered anew.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.CameraPosition;

public interface OnCameraChangeDownstreamListener {

	void onCameraChange(CameraPosition position);
}
