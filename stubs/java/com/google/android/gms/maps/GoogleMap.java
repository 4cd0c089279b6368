// Stand-in for Google Maps Android API v2's GoogleMap: the real one is drawn by Google Play
// services on a device. This one draws nothing; it keeps what it is given (markers, polylines, tile
// overlays, map type, camera, listeners), moves the camera at once and projects with the view size of
// its SupportMapFragment. A test taps markers and info windows through clickMarker/clickInfoWindow.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final SupportMapFragment fragment;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	private final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private OnCameraChangeListener onCameraChangeListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private Marker infoWindowMarker;
	private View infoWindow;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	int width() {
		return fragment.getView() == null ? 0 : fragment.getView().getWidth();
	}

	int height() {
		return fragment.getView() == null ? 0 : fragment.getView().getHeight();
	}

	public void clear() {
		showInfoWindow(null);
		markers.clear();
		polylines.clear();
		tileOverlays.clear();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	/**
	 * Returns nothing here, where the Maps API returns a Polyline; the options object itself is
	 * stored, so getPolylines shows any later change to it.
	 */
	public void addPolyline(PolylineOptions options) {
		polylines.add(options);
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		// The options and their TileProvider are not kept: the Maps API asks the provider for
		// tiles, but nothing in this stub ever calls getTile.
		TileOverlay overlay = new TileOverlay();
		tileOverlays.add(overlay);
		return overlay;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		// No permission check here; the Maps API throws SecurityException when no location
		// permission is granted.
		myLocationEnabled = enabled;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, width(), height());
	}

	/**
	 * Zoom stays between 2 and 21 as on the real map; the listener hears of every move.
	 */
	public void moveCamera(CameraUpdate update) {
		CameraPosition p = update.apply(this);
		camera = new CameraPosition(p.target, Math.max(2, Math.min(21, p.zoom)));
		if (onCameraChangeListener != null)
			onCameraChangeListener.onCameraChange(camera);
	}

	/**
	 * Nothing is animated here: the same as moveCamera.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	// Not in the real API: what a test reads and taps instead of the drawn map.

	/**
	 * The markers on the map, in the order they were added (the live list).
	 */
	public List<Marker> getMarkers() {
		return markers;
	}

	public List<PolylineOptions> getPolylines() {
		return polylines;
	}

	public List<TileOverlay> getTileOverlays() {
		return tileOverlays;
	}

	/**
	 * Shows the info window of the marker, null hides it. Its view comes from the
	 * InfoWindowAdapter: getInfoWindow, or getInfoContents when that gives null.
	 */
	public void showInfoWindow(Marker marker) {
		infoWindowMarker = marker;
		infoWindow = null;
		if (marker != null && infoWindowAdapter != null) {
			infoWindow = infoWindowAdapter.getInfoWindow(marker);
			if (infoWindow == null)
				infoWindow = infoWindowAdapter.getInfoContents(marker);
		}
	}

	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	public View getInfoWindowView() {
		return infoWindow;
	}

	/**
	 * A tap on the marker: the listener first; unless it returns true, the info window shows.
	 */
	public void clickMarker(Marker marker) {
		// The Maps API's default on a tap also moves the camera to the marker; here only the info
		// window shows.
		if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker))
			marker.showInfoWindow();
	}

	/**
	 * A tap on the info window that is shown.
	 */
	public void clickInfoWindow() {
		if (infoWindowMarker != null && onInfoWindowClickListener != null)
			onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
	}
}
