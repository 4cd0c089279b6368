// Stand-in for Clusterkraf's InfoWindowDownstreamAdapter (com.twotoasters.clusterkraf, not to be
// had here): the map's InfoWindowAdapter, told the cluster point of the marker.
package com.twotoasters.clusterkraf;

import android.view.View;

import com.google.android.gms.maps.model.Marker;

public interface InfoWindowDownstreamAdapter {

	View getInfoWindow(Marker marker, ClusterPoint clusterPoint);

	View getInfoContents(Marker marker, ClusterPoint clusterPoint);
}
