// Stand-in for Clusterkraf's Options (com.twotoasters.clusterkraf, not to be had here): the
// settings the app gives, with the click behaviours it names.
package com.twotoasters.clusterkraf;

public class Options {

	/**
	 * Each enum holds just the one value used here; the library's enums offer more choices.
	 */
	public enum SinglePointClickBehavior {
		SHOW_INFO_WINDOW
	}

	public enum ClusterClickBehavior {
		SHOW_INFO_WINDOW
	}

	public enum ClusterInfoWindowClickBehavior {
		ZOOM_TO_BOUNDS
	}

	/**
	 * Fields start at zero or null and Clusterkraf here calls chooser, adapter and listeners
	 * unchecked, so all must be set; the library's Options come with defaults.
	 */
	int pixelDistanceToJoinCluster;
	int zoomToBoundsPadding;
	float singlePointZoomToBoundsMaxZoomLevel;
	MarkerOptionsChooser markerOptionsChooser;
	InfoWindowDownstreamAdapter infoWindowDownstreamAdapter;
	OnInfoWindowClickDownstreamListener onInfoWindowClickDownstreamListener;
	OnCameraChangeDownstreamListener onCameraChangeDownstreamListener;
	SinglePointClickBehavior singlePointClickBehavior;
	ClusterClickBehavior clusterClickBehavior;
	ClusterInfoWindowClickBehavior clusterInfoWindowClickBehavior;

	/**
	 * Points closer than this on the screen share a marker.
	 */
	public void setPixelDistanceToJoinCluster(int pixelDistanceToJoinCluster) {
		this.pixelDistanceToJoinCluster = pixelDistanceToJoinCluster;
	}

	public void setZoomToBoundsPadding(int zoomToBoundsPadding) {
		this.zoomToBoundsPadding = zoomToBoundsPadding;
	}

	/**
	 * Zooming to a cluster's bounds goes no closer than this, also when its points lie on one spot.
	 */
	public void setSinglePointZoomToBoundsMaxZoomLevel(float singlePointZoomToBoundsMaxZoomLevel) {
		this.singlePointZoomToBoundsMaxZoomLevel = singlePointZoomToBoundsMaxZoomLevel;
	}

	/**
	 * The stand-in map moves at once, so there is nothing to time.
	 */
	public void setTransitionDuration(int transitionDuration) {
	}

	public void setMarkerOptionsChooser(MarkerOptionsChooser markerOptionsChooser) {
		this.markerOptionsChooser = markerOptionsChooser;
	}

	public void setInfoWindowDownstreamAdapter(InfoWindowDownstreamAdapter infoWindowDownstreamAdapter) {
		this.infoWindowDownstreamAdapter = infoWindowDownstreamAdapter;
	}

	public void setOnInfoWindowClickDownstreamListener(OnInfoWindowClickDownstreamListener onInfoWindowClickDownstreamListener) {
		this.onInfoWindowClickDownstreamListener = onInfoWindowClickDownstreamListener;
	}

	public void setOnCameraChangeDownstreamListener(OnCameraChangeDownstreamListener onCameraChangeDownstreamListener) {
		this.onCameraChangeDownstreamListener = onCameraChangeDownstreamListener;
	}

	public void setSinglePointClickBehavior(SinglePointClickBehavior singlePointClickBehavior) {
		this.singlePointClickBehavior = singlePointClickBehavior;
	}

	public void setClusterClickBehavior(ClusterClickBehavior clusterClickBehavior) {
		this.clusterClickBehavior = clusterClickBehavior;
	}

	public void setClusterInfoWindowClickBehavior(ClusterInfoWindowClickBehavior clusterInfoWindowClickBehavior) {
		this.clusterInfoWindowClickBehavior = clusterInfoWindowClickBehavior;
	}
}
