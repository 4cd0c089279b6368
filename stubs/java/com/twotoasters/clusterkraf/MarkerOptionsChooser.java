// Stand-in for Clusterkraf's MarkerOptionsChooser (com.twotoasters.clusterkraf, not to be had
// here): sets up the marker of each cluster point.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.MarkerOptions;

public abstract class MarkerOptionsChooser {

	public abstract void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint);
}
