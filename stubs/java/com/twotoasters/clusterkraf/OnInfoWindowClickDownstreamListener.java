// Stand-in for Clusterkraf's OnInfoWindowClickDownstreamListener (com.twotoasters.clusterkraf, not
// to be had here): hears info window taps with the cluster point; false lets Clusterkraf do what
// its Options say.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.Marker;

public interface OnInfoWindowClickDownstreamListener {

	boolean onInfoWindowClick(Marker marker, ClusterPoint clusterPoint);
}
