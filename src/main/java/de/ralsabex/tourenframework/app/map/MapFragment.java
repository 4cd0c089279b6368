/*
 * Shows markers for one or more subjects on a Google map held in a child SupportMapFragment tagged
 * "map", with an optional GPX track and an offline tile overlay. Subject keys come from the
 * activity intent in onCreate, and setSubjectPKs and filter both lead into reloadMapFragment,
 * which reruns onMapFragmentLoaded while keeping the chosen map type and overlay visibility.
 * onMapFragmentLoaded runs after the first global layout: it clears the map, adds the overlay,
 * markers and track, wires the layer and location buttons and recenters. The bounds in
 * minLatLng/maxLatLng are shared state: the markers set them first, a loaded track or the user's
 * location replaces or widens them, and recenter frames the camera on them.
 */
package de.ralsabex.tourenframework.app.map;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.helpers.BaseFragment;
import de.ralsabex.tourenframework.app.helpers.LayoutUtils;
import de.ralsabex.tourenframework.app.helpers.SharedPrefsHelper;
import de.ralsabex.tourenframework.app.helpers.ValueFormatter;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;
import de.ralsabex.tourenframework.app.helpers.location.LocationAwareActivity;

import java.util.List;

public class MapFragment extends BaseFragment {

	/**
	 * Zoom used when the bounds collapse to a single point, for example one marker.
	 */
	public static final float MAX_ZOOM_LEVEL = 15.0f;
	/**
	 * Semi-transparent red (alpha 155 of 255) for the GPX track polylines.
	 */
	private static final int TRACK_COLOR = Color.argb(155, 230, 0, 0);

    /**
     * Builds the markers and supplies the initial bounds; it also carries the camera-change
     * listener set in onMapFragmentLoaded.
     */
    private Clustering clustering = new Clustering();
	private View view;

	/**
	 * Primary keys of the shown subjects; exactly one key enables track loading and the
	 * content-pack lookup.
	 */
	private long[] subjectPKs;	
	
	/**
	 * SQL fragment appended after "WHERE 1=1 ", so it must start with a connector such as AND;
	 * null means unfiltered.
	 */
	private String filterConditions = null;
	
	private LatLng minLatLng;
	private LatLng maxLatLng;	

	private TileOverlay offlineOverlay;	
	/**
	 * Content pack of the single subject, used to test for downloaded offline tiles; it stays 0
	 * when several subjects are shown or the query finds no row.
	 */
	private int firstSubjectContentPackZ_PK;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// A single key arrives as the string extra "pk", otherwise as the long array "pks", which
		// may be null.
		if (getActivity().getIntent().getStringExtra("pk") != null) {
			// only one
			long lpk = Long.parseLong(getActivity().getIntent().getStringExtra("pk"));
			// setSubjectPKs calls reloadMapFragment, which finds no child map yet at this point
			// and so does nothing.
			setSubjectPKs(new long[] {lpk});
		} else {
            setSubjectPKs(getActivity().getIntent().getLongArrayExtra("pks"));
		}
		
        // The map child is added before any view exists; the layout listener in onCreateView later
        // fetches it by tag.
        getChildFragmentManager().beginTransaction().add(R.id.container, new SupportMapFragment(), "map").commit();
		
		// The fragment is retained across configuration changes, so subjectPKs, filterConditions
		// and the bounds survive rotation and onCreate does not run again then.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		view = inflater.inflate(R.layout.map_activity, null);
		
	    // Waits for the first layout so the view has a size before recenter; the listener removes
	    // itself, so setup runs once per created view.
	    view.getViewTreeObserver().addOnGlobalLayoutListener(
	            new ViewTreeObserver.OnGlobalLayoutListener() {
	        @Override
	        public void onGlobalLayout() {
	    		onMapFragmentLoaded();
	            view.getViewTreeObserver()
	                        .removeGlobalOnLayoutListener(this);
	        }
	    });

		return view;		
	}

	private void onMapFragmentLoaded()
	{
		// getMap() can return null while the map is unavailable, and then nothing is set up.
		final GoogleMap mMap = ((SupportMapFragment) getChildFragmentManager().findFragmentByTag("map")).getMap();

		if (mMap == null) {
			Log.e(null, "No map fragment found!", new NullPointerException());
		} else {
			// Clearing first lets reloadMapFragment rerun this method without duplicating markers,
			// polylines or tile overlays.
			mMap.clear();

			view.findViewById(R.id.butCustomTiles).setVisibility(View.VISIBLE);
			// This overlay reference is shared with the toggle button and with updateLayerButtons.
			offlineOverlay = mMap.addTileOverlay(OfflineTileProvider.createOptions(getActivity()));
			view.findViewById(R.id.butCustomTiles).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// Toggles the offline layer and closes the layer menu; updateLayerButtons then
					// bolds the offline button when the layer is visible.
					boolean on = offlineOverlay.isVisible();
					offlineOverlay.setVisible(!on);
					view.findViewById(R.id.menuSwitchLayer).setVisibility(View.GONE);
					updateLayerButtons();
				}
			});
			
			// Sets minLatLng/maxLatLng from the markers before any track replaces them.
			addMarkersForSubjects();
			// Only a single subject gets its GPX track drawn.
			if (getSubjectPKs() != null && getSubjectPKs().length == 1) {
				loadGPX(mMap);
			}
		    
		    // current location
			mMap.getUiSettings().setMyLocationButtonEnabled(false);
			// The built-in location button is hidden; butLocation below widens the bounds to
			// include the current fix instead.
			mMap.setMyLocationEnabled(true);
			final LocationAwareActivity activity = (LocationAwareActivity) getActivity();
			view.findViewById(R.id.butLocation).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Location loc = activity.currentLocation();
					if (loc != null) {
						zoomToLocation(loc);
					} else {
						Toast.makeText(getActivity(), 
								"Es konnte noch keine Position ermittelt werden. Bitte haben Sie noch etwas Geduld.", Toast.LENGTH_LONG).show();
					}
				}
			});
	        
			view.findViewById(R.id.menuSwitchLayer).setVisibility(View.GONE);
			view.findViewById(R.id.butLayers).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					View m = view.findViewById(R.id.menuSwitchLayer);
					if (m.getVisibility() == View.VISIBLE)
						m.setVisibility(View.GONE);
					else
						m.setVisibility(View.VISIBLE);
				}
			});
			view.findViewById(R.id.butRoadmap).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					view.findViewById(R.id.menuSwitchLayer).setVisibility(View.GONE);
					updateLayerButtons();
				}
			});
			view.findViewById(R.id.butSat).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					view.findViewById(R.id.menuSwitchLayer).setVisibility(View.GONE);
					updateLayerButtons();
				}
			});
			view.findViewById(R.id.butTerr).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
					view.findViewById(R.id.menuSwitchLayer).setVisibility(View.GONE);
					updateLayerButtons();
				}
			});
			updateLayerButtons();
	
			
			// On each camera change the hint button is hidden. Above zoom 13 it is shown again
			// when the pack has no downloaded tiles; when tiles exist, a dialog is shown once and
			// remembered as hasShownOfflineZoomHint=1 in shared preferences.
			clustering.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				
				@Override
				public void onCameraChange(final CameraPosition cameraPosition) {
					final View butHint = getView().findViewById(R.id.butMapOfflineTilesHint);
					butHint.setVisibility(View.INVISIBLE);
					// above zoom 13: explain offline tiles once if they are downloaded,
					// otherwise show the hint button
					if (cameraPosition.zoom > 13) {
						if (OfflineTileDownloader.hasDownloadedTilesForPack(getActivity(), firstSubjectContentPackZ_PK)) {	
							boolean hasShown = SharedPrefsHelper.getInt("hasShownOfflineZoomHint", getActivity(), 0) == 1;
							if (!hasShown) {
								LayoutUtils.showDialog(getActivity(), 
										"Bitte beachten Sie: Die Offline-Karten erscheinen nur für das Gebiet der Tour, "+
										"und erst ab einer bestimmten Zoomstufe. Dadurch halten wir die Ladezeiten kurz. " +
										"Durch manuelles Hinein-Zoomen werden die Offline-Karten für Sie sichtbar.");
								SharedPrefsHelper.put("hasShownOfflineZoomHint", 1, getActivity());
							}
						} else
							butHint.setVisibility(View.VISIBLE);
					}
					// The click listener is set again on every camera change and only shows an
					// explanatory dialog.
					butHint.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							LayoutUtils.showDialog(getActivity(), 
									"Auf dieser Zoomstufe sind für Ihre Touren Offline-Karten verfügbar. Sie können " +
									"die Offlinedaten im Inhaltspakete-Store laden.");
						}
					});
				}
			});
			
			// Moves without animation; if the view has no size yet or the bounds are missing,
			// recenter does nothing.
			recenter(false);
		}
	}
	
	/**
	 * Resets all four buttons to normal, then bolds the button for the current map type and, if
	 * visible, the offline button; the type checks exclude each other, so at most one type button
	 * is bold.
	 */
	private void updateLayerButtons()
	{
		Button butTerr = (Button) view.findViewById(R.id.butTerr);
		Button butRoad = (Button) view.findViewById(R.id.butRoadmap);
		Button butSat = (Button) view.findViewById(R.id.butSat);
		Button butOffl = (Button) view.findViewById(R.id.butCustomTiles);		
		
		// reset formats
		butTerr.setTypeface(null, Typeface.NORMAL);
		butRoad.setTypeface(null, Typeface.NORMAL);
		butSat.setTypeface(null, Typeface.NORMAL);
		butOffl.setTypeface(null, Typeface.NORMAL);
		
		GoogleMap mMap = ((SupportMapFragment) getChildFragmentManager().findFragmentByTag("map")).getMap();
		
		// make new formats
		if (mMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
			butSat.setTypeface(null, Typeface.BOLD);
		}
		if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
			butRoad.setTypeface(null, Typeface.BOLD);
		}
		if (mMap.getMapType() == GoogleMap.MAP_TYPE_TERRAIN) {
			butTerr.setTypeface(null, Typeface.BOLD);
		}
		// The overlay is null until onMapFragmentLoaded has run once.
		if (offlineOverlay != null && offlineOverlay.isVisible()) {
			butOffl.setTypeface(null, Typeface.BOLD);
		}
	}

	/**
	 * If loc is not null, extends the current bounds to include it and recenters the map.
	 */
	void zoomToLocation(Location loc)
	{
		LatLngBounds b = new LatLngBounds(minLatLng, maxLatLng);
		if (loc != null) {
			// including() returns the smallest bounds holding both, so bounds of 48 to 49 N plus a
			// fix at 50 N give 48 to 50 N; storing them keeps later recenters including the
			// location.
			b = b.including(new LatLng(loc.getLatitude(), loc.getLongitude()));
			// recalibrate
			minLatLng = b.southwest;
			maxLatLng = b.northeast;
					
			recenter(true);
		}
	}
	
	private void addMarkersForSubjects()
	{
		GoogleMap mMap = ((SupportMapFragment) getChildFragmentManager().findFragmentByTag("map")).getMap();
		// filterConditions is passed through, so a filter changes which markers appear and the
		// bounds they produce.
		clustering.processLocations(mMap, getActivity(), getSubjectPKs(), filterConditions);
		
		minLatLng = clustering.minLatLng;
		maxLatLng = clustering.maxLatLng;
	}
	
	private void loadGPX(final GoogleMap mMap)
	{
		try {
			DBHelper dh = DBHelper.get(getActivity());
	    	
			// The track file name comes from the subject's gPSTrack attribute; without that
			// attribute no track is loaded.
			String subjectID = String.valueOf(getSubjectPKs()[0]);
	    	final String filename = dh.getAttributeValue("gPSTrack", subjectID);
	    	if (filename != null) {
	    		new AsyncTask<Void, Void, GPXParser>() {
	    			protected GPXParser doInBackground(Void... params) {
			    		// Parsing runs off the UI thread, and the result is applied in
			    		// onPostExecute.
			    		return GPXParser.parse(filename, getActivity());
	    			}
	    			
	    			protected void onPostExecute(GPXParser p) {
	    				// A track without points has no bounds; the markers' frame then stays.
	    				if (p != null && p.minLatLng != null) {
				    		for (List<LatLng> lll : p.result) {
				    			mMap.addPolyline(new PolylineOptions().addAll(lll).color(TRACK_COLOR).width(6).zIndex(0.2f));
				    		}
				    		
				    		// The track bounds replace the marker bounds, so later recenters frame
				    		// the track.
				    		minLatLng = p.minLatLng;
				    		maxLatLng = p.maxLatLng;
				    		
							// Uses a fixed 500 by 500 px area with 30 px padding rather than the
							// view size.
							CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
									new LatLngBounds(minLatLng, maxLatLng), 500, 500, 30);
							// animate only when the track was loaded from the web
							if (p.loadedFromWWW) {
								mMap.animateCamera(cu);
							} else {
								// no animation here
								mMap.moveCamera(cu);
							}
							
				    		
						}
	    			}
	    		}.execute();
	    		
    		}
	    	
		} catch (Exception ex) {
			// Any failure leaves the map without a track.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Skips recentering until the view has been laid out with a nonzero width and height.
	 */
	protected void recenter(boolean animate) {
	    if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
	    	recenter(view.getWidth(), view.getHeight(), animate);
	    }
	}
	
	private void recenter(final int width, final int height, boolean animate) {
		if (width != 0 || height != 0) {
			final GoogleMap mMap = ((SupportMapFragment) getChildFragmentManager().findFragmentByTag("map")).getMap();
			
			// early out, there's no projection, map still being initted
			if (mMap.getProjection() == null || minLatLng == null || maxLatLng == null)
				return;
	
			CameraUpdate cu = null;
			// Identical corners, such as a single marker, give no area to fit, so the camera
			// centers on that point at MAX_ZOOM_LEVEL.
			if (minLatLng.equals(maxLatLng))
			{
				cu = CameraUpdateFactory.newLatLngZoom(minLatLng,
	                MAX_ZOOM_LEVEL);
			}
			else if (minLatLng.latitude <= maxLatLng.latitude && minLatLng.longitude <= maxLatLng.longitude)
			{
				LatLngBounds llb = new LatLngBounds(minLatLng, maxLatLng);
				cu = CameraUpdateFactory.newLatLngBounds(llb, width, height,
	                    ValueFormatter.dp2px(70, getActivity()));				
			}
			else {
				// bounds are invalid
				return;
			}
			
			if (animate)
				mMap.animateCamera(cu);
			else
				mMap.moveCamera(cu);
		}
	}

	public long[] getSubjectPKs() {
		return subjectPKs;
	}

	public void setSubjectPKs(long[] subjectPKs) {
		this.subjectPKs = subjectPKs;
		
		// For exactly one subject, looks up its content pack for the offline-tile check; otherwise
		// the value from an earlier single subject stays.
		if (subjectPKs != null && subjectPKs.length == 1) {
	        Cursor c = DBHelper.get(getActivity()).sql("SELECT s.zContentPack FROM zNLSubject s WHERE s.z_pk = " + subjectPKs[0]);  
	        c.moveToFirst();
	        if (!c.isAfterLast()) {
	        	firstSubjectContentPackZ_PK = c.getInt(0);
	        }
	        c.close();
		}
		
		// Redraws immediately if the map is already loaded.
		reloadMapFragment();
	}
	
	private void reloadMapFragment() {
		// Does nothing before the child map exists. Otherwise it saves the map type and overlay
		// visibility, because onMapFragmentLoaded clears the map and creates a new overlay, and
		// then restores both.
		if (getChildFragmentManager() != null && getChildFragmentManager().findFragmentByTag("map") != null) {
			GoogleMap mMap = ((SupportMapFragment) getChildFragmentManager().findFragmentByTag("map")).getMap();
			if (mMap != null) {
				int mapType = mMap.getMapType();
				boolean overlayVisible = offlineOverlay != null && offlineOverlay.isVisible();
				onMapFragmentLoaded();
				// and set the map type / tiles again
				mMap.setMapType(mapType);
				if (offlineOverlay != null)
					offlineOverlay.setVisible(overlayVisible);
				updateLayerButtons();
			}
		}
	}
	
	public boolean isFiltered(){
		return filterConditions != null;
	}

	public void filter(String sqlFilterConditions) {
		// Proceeds only on a real change: the reference test covers two nulls and equals() covers
		// equal strings, so filter(null) while unfiltered returns without reloading.
		if (filterConditions != sqlFilterConditions && (filterConditions == null || !(filterConditions.equals(sqlFilterConditions)))) {
			filterConditions = sqlFilterConditions;
			
			if (filterConditions != null) {
		        // Counts the matching geolocations first; zero matches shows a dialog and falls
		        // back to no filter instead of an empty map.
		        Cursor c = DBHelper.get(getActivity()).sql("SELECT COUNT(*) FROM zNLGeoLocation WHERE 1=1 " + filterConditions);  
		        c.moveToFirst();  
		        int count = c.getInt(0);
		        c.close();
		        
		        if( count == 0) {
		        	LayoutUtils.showDialog(getActivity(), "Mit den gewählten Filtereinstellungen wurden keine Einträge gefunden. Der Filter wurde zurückgesetzt.");
		        	filterConditions = null;
		        }				
			}
			
			reloadMapFragment();
	    	// Lets the activity switch the filter icon to match isFiltered().
	    	getActivity().supportInvalidateOptionsMenu();		
		}
	}
}
