// Stand-in for Clusterkraf (com.twotoasters.clusterkraf), a marker clustering library that is not
// to be had here. Clusters greedily: in the given order, each point joins the first cluster whose
// first point is closer on the screen than the Options' pixel distance, else starts a new one. One
// marker per cluster point; clusters anew on every camera change. Takes over the map's camera,
// marker click, info window click and info window listeners and hands them on as the Options say.
package com.twotoasters.clusterkraf;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Clusterkraf {

	private final GoogleMap map;
	private final Options options;
	private final List<InputPoint> points;
	private final Map<Marker, ClusterPoint> clusterPoints = new HashMap<Marker, ClusterPoint>();

	public Clusterkraf(GoogleMap map, Options options, List<InputPoint> points) {
		this.map = map;
		this.options = options;
		this.points = points;
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				cluster();
				Clusterkraf.this.options.onCameraChangeDownstreamListener.onCameraChange(position);
			}
		});
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				return onClick(marker);
			}
		});
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				onInfoWindowClicked(marker);
			}
		});
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				return Clusterkraf.this.options.infoWindowDownstreamAdapter.getInfoWindow(marker, clusterPoints.get(marker));
			}

			@Override
			public View getInfoContents(Marker marker) {
				return Clusterkraf.this.options.infoWindowDownstreamAdapter.getInfoContents(marker, clusterPoints.get(marker));
			}
		});
		cluster();
	}

	/**
	 * Runs on the calling thread and swaps markers at once, where Clusterkraf clusters in a
	 * background task and animates the change.
	 */
	private void cluster() {
		for (Marker marker : clusterPoints.keySet())
			marker.remove();
		clusterPoints.clear();

		Projection projection = map.getProjection();
		List<ClusterPoint> found = new ArrayList<ClusterPoint>();
		next: for (InputPoint p : points) {
			Point s = projection.toScreenLocation(p.getMapPosition());
			for (ClusterPoint cp : found) {
				if (Math.hypot(cp.screenPosition.x - s.x, cp.screenPosition.y - s.y) < options.pixelDistanceToJoinCluster) {
					cp.points.add(p);
					continue next;
				}
			}
			found.add(new ClusterPoint(p, s));
		}

		for (ClusterPoint cp : found) {
			MarkerOptions markerOptions = new MarkerOptions().position(cp.getMapPosition());
			options.markerOptionsChooser.choose(markerOptions, cp);
			clusterPoints.put(map.addMarker(markerOptions), cp);
		}
	}

	private boolean onClick(Marker marker) {
		boolean showInfoWindow = clusterPoints.get(marker).size() > 1
				? options.clusterClickBehavior == Options.ClusterClickBehavior.SHOW_INFO_WINDOW
				: options.singlePointClickBehavior == Options.SinglePointClickBehavior.SHOW_INFO_WINDOW;
		if (showInfoWindow)
			marker.showInfoWindow();
		return showInfoWindow;
	}

	private void onInfoWindowClicked(Marker marker) {
		ClusterPoint cp = clusterPoints.get(marker);
		if (!options.onInfoWindowClickDownstreamListener.onInfoWindowClick(marker, cp) && cp.size() > 1
				&& options.clusterInfoWindowClickBehavior == Options.ClusterInfoWindowClickBehavior.ZOOM_TO_BOUNDS) {
			LatLngBounds bounds = new LatLngBounds(cp.getPointAtOffset(0).getMapPosition(), cp.getPointAtOffset(0).getMapPosition());
			for (InputPoint p : cp.points)
				bounds = bounds.including(p.getMapPosition());
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, options.zoomToBoundsPadding));
			float maxZoom = options.singlePointZoomToBoundsMaxZoomLevel;
			if (map.getCameraPosition().zoom > maxZoom)
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, maxZoom));
		}
	}
}
