/*
 * Tests the map screen opened from the main menu's map button, where tours appear as clustered
 * markers on a GoogleMap. MapActivity adds its fragment from an AsyncTask, so openMap polls the
 * fragment manager before reaching the inner SupportMapFragment. The tests move the camera
 * directly and pick markers by nearest position. They then check pin colours, info window texts,
 * the layer and offline tile buttons, the offline hint that depends on zoom, the location button,
 * what an info window tap opens, and the filter item. activity, fragment and map are shared
 * between openMap and the helpers, so every test calls openMap before anything else.
 */
package de.ralsabex.tourenframework.app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.ralsabex.tourenframework.app.contentpacks.ContentpacksActivity;
import de.ralsabex.tourenframework.app.details.DetailsActivity;
import de.ralsabex.tourenframework.app.itemslist.ItemsListActivity;
import de.ralsabex.tourenframework.app.itemslist.filter.FilterActivity;
import de.ralsabex.tourenframework.app.mainMenu.MainMenuActivity;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;
import de.talmelix.fahrradguide.bayern.AppStart;
import de.talmelix.fahrradguide.bayern.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	private MapActivity activity;
	/**
	 * Stays null until openMap finds it, and the polling loop uses that as its condition.
	 */
	private MapFragment fragment;
	private GoogleMap map;

	@Before
	public void setUp() throws Exception {
		AppStart.prepareHost();
		// the bundled database as on a fresh start (DBHelper's instance outlives a test)
		DBHelper.init(RuntimeEnvironment.getApplication());
	}

	/**
	 * Native graphics give the marker icons real bitmaps whose pixels pinColour reads.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void mapShowsEveryTourClusteredWithPinsAndInfoWindows() throws Exception {
		openMap();
		assertEquals("Alle Touren", activity.getTitle().toString());
		// 22 tours at the fitted zoom: joined into a few clusters, camera on their middle
		int markers = map.getMarkers().size();
		// More than one marker but fewer than the 22 tours shows that tours were joined into
		// clusters. The target bounds check that the camera lies on the tours' area.
		assertTrue(markers > 1 && markers < 22);
		LatLng target = map.getCameraPosition().target;
		assertTrue(target.latitude > 47.7 && target.latitude < 49 && target.longitude > 10 && target.longitude < 13.2);
		for (Marker m : map.getMarkers())
			assertTrue(onScreen(m.getPosition()));
		// A cluster's info window gives its count and "u. a." followed by names.
		map.clickMarker(map.getMarkers().get(0));
		assertTrue(texts(map.getInfoWindowView()).matches("\\d+ Einträge u\\. a\\. .+"));

		// At zoom 12 tour 1 stands alone with a red pin, while the tour near 47.936, 12.48 belongs
		// to the Chiemgau pack, which is not bought, and is grey. Its info window joins title and
		// subtitle with one space.
		zoomTo(48.8917, 11.1836, 12);
		assertEquals(Color.rgb(229, 57, 53), pinColour(markerNear(48.8917, 11.1836)));
		Marker chiemgau = markerNear(47.936, 12.48);
		assertEquals(Color.rgb(158, 158, 158), pinColour(chiemgau));
		map.clickMarker(chiemgau);
		assertEquals("Alz-Radweg: Seebruck – Altenmarkt Am Abfluss des Chiemsees nach Norden",
				texts(map.getInfoWindowView()));
	}

	@Test
	public void layerButtonsOfflineOverlayAndZoomHint() throws Exception {
		openMap();
		View v = fragment.getView();
		v.findViewById(R.id.butLayers).performClick();
		// Each pair is a layer button and the map type it must set. After each tap only that
		// button is bold and the layer menu is gone.
		int[][] layers = { { R.id.butSat, GoogleMap.MAP_TYPE_HYBRID }, { R.id.butTerr, GoogleMap.MAP_TYPE_TERRAIN },
				{ R.id.butRoadmap, GoogleMap.MAP_TYPE_NORMAL } };
		for (int[] layer : layers) {
			v.findViewById(layer[0]).performClick();
			assertEquals(layer[1], map.getMapType());
			for (int[] other : layers)
				assertEquals(other == layer, isBold(v, other[0]));
			assertEquals(View.GONE, v.findViewById(R.id.menuSwitchLayer).getVisibility());
		}
		// The single tile overlay's visibility is the offline tiles switch, mirrored by the bold
		// style of the custom tiles button. One tap flips both.
		assertEquals(1, map.getTileOverlays().size());
		boolean offline = map.getTileOverlays().get(0).isVisible();
		assertEquals(offline, isBold(v, R.id.butCustomTiles));
		v.findViewById(R.id.butCustomTiles).performClick();
		assertEquals(!offline, map.getTileOverlays().get(0).isVisible());
		assertEquals(!offline, isBold(v, R.id.butCustomTiles));

		// The hint is invisible, not gone, at the fitted zoom. It shows at zoom 14 and hides again
		// at 13, and tapping it opens a dialog about offline maps.
		View hint = v.findViewById(R.id.butMapOfflineTilesHint);
		assertEquals(View.INVISIBLE, hint.getVisibility());
		zoomTo(48.8917, 11.1836, 14);
		assertEquals(View.VISIBLE, hint.getVisibility());
		hint.performClick();
		idle();
		assertTrue(dialogMessage().contains("Offline-Karten verfügbar"));
		zoomTo(48.8917, 11.1836, 13);
		assertEquals(View.INVISIBLE, hint.getVisibility());
	}

	@Test
	public void locationButtonZoomsToIncludeTheDevice() throws Exception {
		openMap();
		// Without a position fix the button only shows a toast.
		fragment.getView().findViewById(R.id.butLocation).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Es konnte noch keine Position ermittelt werden"));

		float zoom = map.getCameraPosition().zoom;
		// Once the device has a position, the tap must zoom out until both the device and the
		// point 47.677, 13.19 are on screen.
		AppStart.moveDeviceTo(50.11, 8.68); // Frankfurt, north-west of every tour
		idle();
		fragment.getView().findViewById(R.id.butLocation).performClick();
		assertTrue(map.getCameraPosition().zoom < zoom);
		assertTrue(onScreen(new LatLng(50.11, 8.68)) && onScreen(new LatLng(47.677, 13.19)));
	}

	@Test
	public void infoWindowTapsOpenDetailsStoreOrList() throws Exception {
		openMap();
		zoomTo(48.8917, 11.1836, 12);
		// Tapping tour 1's info window opens details for key "1" with the next and previous
		// buttons hidden.
		map.clickMarker(markerNear(48.8917, 11.1836));
		map.clickInfoWindow();
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("1", details.getStringExtra("pk"));
		assertTrue(details.getBooleanExtra("hideNextPrevButtons", false));

		// This tour's pack is not bought, so the tap asks whether to open the store. Yes opens the
		// store for pack key "2".
		map.clickMarker(markerNear(47.936, 12.48));
		map.clickInfoWindow();
		idle();
		assertEquals("Diese Tour gehört zum Inhaltspaket 'Chiemgau & Chiemsee', das Sie im Inhaltspakete-Store "
				+ "kaufen können. Möchten Sie diesen jetzt anzeigen?", dialogMessage());
		Intent store = answerYes();
		assertEquals(ContentpacksActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("2", store.getStringExtra("contentPackPK"));

		// tours 8 and 9 start 150 m apart: one cluster even at zoom 15, which offers them as a list
		zoomTo(47.8565, 12.345, 14);
		// At zoom 14 the first tap on the cluster only zooms in to 15 without a dialog. At 15 the
		// same tap offers a list, which opens with keys 8 and 9.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		map.clickMarker(markerNear(47.8565, 12.345));
		map.clickInfoWindow();
		idle();
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(15f, map.getCameraPosition().zoom, 0.01);
		map.clickMarker(markerNear(47.8565, 12.345));
		map.clickInfoWindow();
		idle();
		assertEquals("2 Einträge als Liste anzeigen?", dialogMessage());
		Intent list = answerYes();
		assertEquals(ItemsListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(new ArrayList<String>(Arrays.asList("8", "9")), list.getStringArrayListExtra("subjectZ_PKs"));
	}

	@Test
	public void filterMenuOpensMapFilterAndClearsActiveFilter() throws Exception {
		openMap();
		// The unfiltered marker count is kept so the reset can be compared against it.
		int all = map.getMarkers().size();
		shadowOf(activity).clickMenuItem(R.id.action_filter);
		Intent filter = shadowOf(activity).getNextStartedActivity();
		assertEquals(FilterActivity.class.getName(), filter.getComponent().getClassName());
		assertEquals("Map", filter.getStringExtra("type"));
		// The filter screen reaches the map through the static mapFragment field, so opening it
		// must have set that field to this fragment.
		assertSame(fragment, FilterActivity.mapFragment);

		// what FilterActivity hands back for "Gekauft": the 7 free tours, too few to be joined
		fragment.filter(" AND zBought = 1 ");
		// Passing the SQL text to filter directly skips the filter screen but still marks the
		// fragment as filtered.
		assertTrue(fragment.isFiltered());
		assertEquals(7, map.getMarkers().size());
		// While filtered, the item clears the filter without starting an activity and restores the
		// original marker count.
		shadowOf(activity).clickMenuItem(R.id.action_filter);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(!fragment.isFiltered());
		assertEquals(all, map.getMarkers().size());
	}

	@Test
	public void filterTapBeforeTheMapIsAttachedDoesNothing() throws Exception {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.buttonMap).performClick();
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background); // holds the task that creates the map fragment
		activity = Robolectric.buildActivity(MapActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		// Until the held task runs there is no map fragment, so the filter tap must start nothing.
		// Running the task afterwards still adds the fragment.
		shadowOf(activity).clickMenuItem(R.id.action_filter);
		assertNull(shadowOf(activity).getNextStartedActivity());
		background.runAll();
		idle();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("map"));
	}

	private void openMap() throws Exception {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.buttonMap).performClick();
		// The loop below polls up to 500 times with 10 ms sleeps.
		activity = Robolectric.buildActivity(MapActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		// MapActivity adds its fragment from an AsyncTask
		for (int i = 0; i < 500 && fragment == null; i++) {
			Thread.sleep(10);
			idle();
			fragment = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("map");
		}
		assertNotNull(fragment);
		// The inner SupportMapFragment, tagged "map" too, lives in MapFragment's child manager.
		map = ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentByTag("map")).getMap();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void zoomTo(double lat, double lon, float zoom) {
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom));
	}

	private boolean onScreen(LatLng l) {
		// Projects the position to screen pixels and requires it to lie within the fragment view's
		// bounds, edges included.
		android.graphics.Point p = map.getProjection().toScreenLocation(l);
		return p.x >= 0 && p.y >= 0 && p.x <= fragment.getView().getWidth() && p.y <= fragment.getView().getHeight();
	}

	private Marker markerNear(double lat, double lon) {
		// Picks by plain degree distance, not metres, and returns null when the map has no
		// markers.
		Marker best = null;
		for (Marker m : map.getMarkers())
			if (best == null || distance(m, lat, lon) < distance(best, lat, lon))
				best = m;
		return best;
	}

	private static double distance(Marker m, double lat, double lon) {
		return Math.hypot(m.getPosition().latitude - lat, m.getPosition().longitude - lon);
	}

	private static int pinColour(Marker m) {
		Bitmap b = m.getIcon().getBitmap();
		// Samples the centre pixel and forces full alpha, so only the colour channels are
		// compared.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) | 0xff000000;
	}

	private static boolean isBold(View v, int id) {
		Typeface t = ((Button) v.findViewById(id)).getTypeface();
		// A null typeface counts as not bold.
		return t != null && (t.getStyle() & Typeface.BOLD) != 0;
	}

	private static String dialogMessage() {
		// Reads the message view of the latest dialog.
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private Intent answerYes() {
		// Taps the positive button of the latest dialog and drains the looper. It returns the
		// intent that tap started, or null if none was started.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String texts(View v) {
		// Flattens a view tree into its texts in child order, separated by single spaces.
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			b.append(b.length() > 0 ? " " : "").append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}
}
