package de.ralsabex.tourenframework.app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileProvider;

import de.ralsabex.tourenframework.app.details.DetailsActivity;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;
import de.talmelix.fahrradguide.bayern.AppStart;
import de.talmelix.fahrradguide.bayern.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The "Karte" tab of one tour in DetailsActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

	/**
	 * Replaced on each openKarteTab, so after a second open they point at the newest activity
	 * only.
	 */
	private DetailsActivity activity;
	private MapFragment fragment;
	private GoogleMap map;

	@Before
	public void setUp() throws Exception {
		AppStart.prepareHost();
		// the bundled database as on a fresh start (DBHelper's instance outlives a test)
		DBHelper.init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void kartenTabShowsTheTourWithItsTrackFromAssetsServerOrCache() throws Exception {
		openKarteTab("1"); // gpx/alt01.gpx in the assets
		assertEquals(1, map.getMarkers().size());
		// The single marker sits at the tour's point, which zoomTo below also centers on.
		assertEquals(new LatLng(48.8917, 11.1836), map.getMarkers().get(0).getPosition());
		List<LatLng> track = trackPoints();
		assertEquals(9, track.size());
		assertEquals(new LatLng(48.9330, 10.9720), track.get(8));
		// camera on the middle of the track, closer than the single point zoom of 15 would show
		assertEquals((10.9720 + 11.1836) / 2, map.getCameraPosition().target.longitude, 1e-6);
		assertTrue(map.getCameraPosition().target.latitude > 48.8737 && map.getCameraPosition().target.latitude < 48.9330);
		// A zoom below 15 shows that the track's extent was fitted, 0.2116 degrees of longitude
		// from 10.9720 to 11.1836, rather than the tour's point alone.
		assertTrue(map.getCameraPosition().zoom > 10 && map.getCameraPosition().zoom < 15);

		File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gpx/chi01.gpx");
		// Tour 8's track is not cached yet, so the next open can only get it from the localhost
		// file server.
		assertTrue(!cached.exists());
		openKarteTab("8"); // not bought: its track only on the server
		List<LatLng> fromServer = trackPoints();
		assertEquals(new LatLng(47.856, 12.346), fromServer.get(0));
		// Fetching it left a copy in the cache's gpx folder.
		assertTrue(cached.isFile());
		openKarteTab("8");
		// A second open gives the same points, now with the copy present.
		assertEquals(fromServer, trackPoints());
	}

	@Test
	public void offlineTilesOfThePackReplaceTheZoomHint() throws Exception {
		openKarteTab("1");
		View hint = fragment.getView().findViewById(R.id.butMapOfflineTilesHint);
		zoomTo(14);
		// At zoom 14, before any pack is downloaded, the hint is shown.
		assertEquals(View.VISIBLE, hint.getVisibility());

		final ProgressDialog progress = new ProgressDialog(activity);
		final boolean[] downloaded = new boolean[1];
		// The one-element array carries the thread's boolean out of the anonymous class; join
		// makes that write visible before downloaded[0] is read.
		Thread download = new Thread() {
			public void run() {
				downloaded[0] = OfflineTileDownloader.downloadOfflineTiles(activity, "Naturpark Altmühltal", progress);
			}
		};
		download.start();
		download.join();
		assertTrue(downloaded[0]);
		// A provider over the cache's tiles folder checks what the download stored.
		OfflineTileProvider tiles = new OfflineTileProvider(
				Uri.fromFile(new File(activity.getCacheDir(), "tiles")).toString());
		assertNotNull(tiles.getTile(4350, 2817, 13)); // the tour's start
		// 2175,1408 at zoom 12 is the parent of 4350,2817 at zoom 13 (both halved, rounded down),
		// so the same place has a tile at 13 but none at 12.
		assertSame(TileProvider.NO_TILE, tiles.getTile(2175, 1408, 12));

		zoomTo(15);
		idle();
		// At zoom 15, with the pack present, the hint hides and an explanation dialog appears.
		assertEquals(View.INVISIBLE, hint.getVisibility());
		AlertDialog explained = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((TextView) explained.findViewById(android.R.id.message)).getText().toString()
				.startsWith("Bitte beachten Sie: Die Offline-Karten erscheinen nur für das Gebiet der Tour"));
		zoomTo(14);
		idle();
		// Zooming back out shows no new dialog: the latest one is still the same object.
		assertSame(explained, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void trackWithALatin1ByteIsReadOnceAndOneWithoutPointsIsSkipped() throws Exception {
		StringBuilder gpx = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<gpx><trk><trkseg>\n");
		// Latitudes run from 48.1000 for i = 0 to 48.1499 for i = 499, all at the same longitude.
		for (int i = 0; i < 500; i++)
			gpx.append("<trkpt lat='48.").append(1000 + i).append("' lon='11.1836' />\n");
		// the one Latin-1 byte sits far behind the parser's first buffer, so points are read before the error
		gpx.append("</trkseg><name>Mühlbachtal</name></trk></gpx>\n");
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gpx/muehlbach.gpx");
		file.getParentFile().mkdirs();
		// Written as ISO-8859-1 under a UTF-8 declaration, so the ü of the name becomes one byte
		// that is not valid UTF-8.
		Files.write(file.toPath(), gpx.toString().getBytes(StandardCharsets.ISO_8859_1));
		// Tour 1 now names this file as its track; setUp's DBHelper.init restores the bundled
		// database for later tests.
		DBHelper.get(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.execSQL("UPDATE zNLAttribute SET zValue = 'muehlbach.gpx' WHERE zSubject = 1 AND zAttName = 'gPSTrack'");
		openKarteTab("1");
		// All 500 points arrive as one polyline; trackPoints fails if the track was drawn twice.
		assertEquals(500, trackPoints().size());

		// a track file without points draws nothing and keeps the camera on the tour
		Files.write(file.toPath(), "<gpx></gpx>".getBytes(StandardCharsets.UTF_8));
		openKarteTab("1");
		assertTrue(map.getPolylines().isEmpty());
		// With nothing to fit, the camera stays on the tour's point.
		assertEquals(new LatLng(48.8917, 11.1836), map.getCameraPosition().target);
	}

	/**
	 * Opens the tour as the map's info window does, then taps the "Karte" tab.
	 */
	private void openKarteTab(String pk) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class);
		intent.putExtra("pk", pk);
		intent.putExtra("hideNextPrevButtons", true);
		activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
		activity.getSupportActionBar().getTabAt(1).select();
		idle();
		// Both fragments carry the tag map, but in different managers: the tab's is in the
		// activity's manager, the SupportMapFragment in the tab's child manager.
		fragment = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("map");
		map = ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentByTag("map")).getMap();
		// the track is read off the main thread
		for (int i = 0; i < 500 && map.getPolylines().isEmpty(); i++) {
			// This waits at most 500 rounds of 10 ms, about 5 s; a track without points never
			// draws a polyline, so that case waits the whole time.
			Thread.sleep(10);
			idle();
		}
	}

	/**
	 * Asserts exactly one polyline before returning its points, so a missing or doubled track
	 * fails here.
	 */
	private List<LatLng> trackPoints() {
		assertEquals(1, map.getPolylines().size());
		return map.getPolylines().get(0).getPoints();
	}

	private void zoomTo(float zoom) {
		// Always centered on tour 1's marker point; only the zoom changes.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.8917, 11.1836), zoom));
	}

	private static void idle() {
		// Runs what is queued on the main looper now, so the app's posted work is done before the
		// next check.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
