/*
 * Robolectric tests of the content pack store screen against the bundled database and the store
 * object from AppStart.prepareHost. They cover nearby and all-pack listing with prices, buying and
 * unlocking, downloading a pack's content into the cache, and exporting GPX tracks as a zip. setUp
 * resets DBHelper to the bundled data and builds the main menu, from which most tests open the
 * store screen. Background results are awaited with waitFor, which polls a condition while idling
 * the main looper.
 */
package de.ralsabex.tourenframework.app.contentpacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StoreStandIn;

import de.ralsabex.tourenframework.app.helpers.database.DBHelper;
import de.ralsabex.tourenframework.app.itemslist.ItemsListActivity;
import de.ralsabex.tourenframework.app.mainMenu.MainMenuActivity;
import de.talmelix.fahrradguide.bayern.AppStart;
import de.talmelix.fahrradguide.bayern.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ContentpacksActivityTest {

	/**
	 * Pack identifiers used with the store (prices, ownership, purchases) and with
	 * GPXExporter.exportGPX.
	 */
	private static final String CHIEMGAU = "de.talmelix.fahrradguide.bayern.chiemgau";
	private static final String DONAU = "de.talmelix.fahrradguide.bayern.donauradweg2";
	private static final String ALTMUEHLTAL = "de.talmelix.fahrradguide.bayern.altmuehltal";

	private StoreStandIn store;
	private Activity menu;

	@Before
	public void setUp() throws Exception {
		// The returned store is where tests set prices and ownership before a screen asks for
		// them.
		store = AppStart.prepareHost();
		// the bundled database as on a fresh start (DBHelper's instance outlives a test)
		DBHelper.init(RuntimeEnvironment.getApplication());
		menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
	}

	@Test
	public void listShowsNearbyAndAllPacksWithPrices() throws Exception {
		store.setPrice(CHIEMGAU, "2,99 €");
		// The position near Chiemsee makes Chiemgau the first nearby row, as asserted below.
		AppStart.moveDeviceTo(47.861, 12.402); // Chiemsee
		// Runs pending main-looper work before the store screen opens.
		idle(0);
		final ListView list = openStore(fromMainMenu());
		// Row 5's price arrives from the store after the list first appears, so the test waits for
		// it.
		waitFor(() -> "2,99 €".equals(text(row(list, 5), R.id.tvPriceLabel)));

		// Row layout checked here: 0 is the nearby header, 1 to 3 nearby packs, 4 the all-packs
		// header, and 5 onward one pack per row.
		assertEquals("In der Nähe", text(row(list, 0), R.id.textView));
		assertEquals("Chiemgau & Chiemsee", text(row(list, 1), R.id.tvTitle));
		assertEquals("Alle Inhaltspakete", text(row(list, 4), R.id.textView));
		View chiemgau = row(list, 5);
		assertEquals("7 Touren", text(chiemgau, R.id.tvDescription));
		assertEquals("2,99 €", text(chiemgau, R.id.tvPriceLabel));
		assertEquals(View.INVISIBLE, chiemgau.findViewById(R.id.progressBar).getVisibility());
		View donau = row(list, 6);
		assertEquals("Donauradweg Bayern", text(donau, R.id.tvTitle));
		assertEquals("", text(donau, R.id.tvPriceLabel)); // no price from the store: spinner
		assertEquals(View.VISIBLE, donau.findViewById(R.id.progressBar).getVisibility());
		assertEquals(R.drawable.cell_buy_button, icon(donau));
		// Row 7 counts as purchased without any purchase in this test.
		assertEquals(R.drawable.cell_buy_button_purchased, icon(row(list, 7)));

		// the map's store offer names its pack
		final ListView offer = openStore(new Intent(menu, ContentpacksActivity.class).putExtra("contentPackPK", "2"));
		waitFor(() -> ((ContentpacksAdapter) offer.getAdapter()).selectedPosition == 1);
		assertEquals(1, ((ContentpacksAdapter) offer.getAdapter()).selectedPosition);
	}

	@Test
	public void listWithoutPacksShowsHeadersAndEmptyNearbyRows() throws Exception {
		// With every pack deleted, the list keeps its two headers and three nearby rows without
		// title but with a spinner: five rows.
		DBHelper.get(menu).getWritableDatabase().execSQL("DELETE FROM zNLContentPack");
		ListView list = openStore(fromMainMenu());
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Alle Inhaltspakete", text(row(list, 4), R.id.textView));
		for (int i = 1; i < 4; i++) {
			assertEquals("", text(row(list, i), R.id.tvTitle));
			assertEquals(View.VISIBLE, row(list, i).findViewById(R.id.progressBar).getVisibility());
		}
	}

	@Test
	public void buyingUnlocksThePack() throws Exception {
		// The controller is kept so the test can pause and resume around the purchase flow.
		ActivityController<ContentpacksActivity> controller = Robolectric.buildActivity(ContentpacksActivity.class, fromMainMenu()).setup();
		ContentpacksActivity activity = controller.get();
		final ListView list = (ListView) activity.findViewById(R.id.listView);
		waitFor(() -> offer("Naturpark Altmühltal") != null); // purchases received, enclosed pack unlocked
		idle(200);
		// Before ownership is known, none of the Chiemgau places is marked bought.
		assertEquals(0, boughtPlaces("Chiemgau & Chiemsee"));

		store.setOwned(CHIEMGAU); // bought on another device
		// Clicking a pack the store already reports as owned marks its 7 places bought and shows
		// the content download offer.
		list.performItemClick(row(list, 5), 5, 5);
		idle(0);
		assertEquals(7, boughtPlaces("Chiemgau & Chiemsee"));
		assertNotNull(offer("Chiemgau & Chiemsee"));

		// Clicking a pack that is not owned sends the store's purchase request; nothing unlocks
		// until its result comes back.
		list.performItemClick(row(list, 6), 6, 6);
		assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
		assertEquals(0, boughtPlaces("Donauradweg Bayern"));
		controller.pause(); // the store's purchase screen
		// The result is delivered between pause and resume, the order in which an activity gets a
		// result after another screen.
		shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, store.completePurchase(DONAU));
		controller.resume();
		assertEquals(8, boughtPlaces("Donauradweg Bayern"));
		assertNotNull(offer("Donauradweg Bayern"));
		// Icons update asynchronously, so the test waits for row 6 before checking both purchased
		// rows.
		waitFor(() -> icon(row(list, 6)) == R.drawable.cell_buy_button_purchased);
		assertEquals(R.drawable.cell_buy_button_purchased, icon(row(list, 5)));
		assertEquals(R.drawable.cell_buy_button_purchased, icon(row(list, 6)));

		menu.findViewById(R.id.buttonAll).performClick();
		ItemsListActivity tours = Robolectric.buildActivity(ItemsListActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		// After both purchases the main menu's all-tours list is expected to hold 22 entries.
		assertEquals(22, tours.getListView().getAdapter().getCount());
	}

	@Test
	public void contentDownloadFetchesTilesPicturesMapsAndTracks() throws Exception {
		// Ownership is set before the screen opens, so the download offer appears once purchases
		// are received.
		store.setOwned(CHIEMGAU);
		ContentpacksActivity activity = Robolectric.buildActivity(ContentpacksActivity.class, fromMainMenu()).setup().get();
		waitFor(() -> offer("Chiemgau & Chiemsee") != null);
		offer("Chiemgau & Chiemsee").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		final ProgressDialog progress = (ProgressDialog) shown(ProgressDialog.class);
		assertEquals("Die Daten werden heruntergeladen...", shadowOf(progress).getMessage().toString());
		File cache = activity.getCacheDir();
		assertTrue(progress.isShowing());
		// The marker file is absent while the download runs and present afterwards, so it marks a
		// complete download.
		assertTrue(!new File(cache, "chiemgau.downloaded").exists());
		waitFor(() -> !progress.isShowing());

		assertEquals(7, progress.getProgress()); // one step per tour
		assertTrue(new File(cache, "chiemgau.downloaded").isFile()); // all files arrived
		assertTrue(new File(cache, "tiles/Chiemgau---Chiemsee").isDirectory());
		assertTrue(new File(cache, "tiles/13").isDirectory());
		assertEquals(7, new File(cache, "gpx").list().length);
		assertTrue(new File(cache, "gpx/chi01.gpx").isFile());
	}

	@Test
	public void enabledPackExportsItsGpxTracks() throws Exception {
		ContentpacksActivity activity = Robolectric.buildActivity(ContentpacksActivity.class, fromMainMenu()).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listView);
		waitFor(() -> offer("Naturpark Altmühltal") != null);
		idle(200);
		// Clicking the enabled Altmühltal pack asks whether to export its GPX data rather than
		// offering a purchase.
		list.performItemClick(row(list, 7), 7, 7);
		idle(0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Möchten Sie die GPX-Daten dieses Pakets herunterladen?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The export runs in the background and ends by starting a chooser, so the test polls for
		// the started activity.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared stream URI points to a local zip file, opened here by its path.
		try (ZipFile zip = new ZipFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
			List<? extends ZipEntry> entries = Collections.list(zip.entries());
			assertEquals(7, entries.size()); // one per tour of the pack
			// Entry names are the tour names with ".gpx" appended.
			assertEquals("Burgsteinrunde bei Dollnstein.gpx", entries.get(1).getName());
			String gpx = new String(zip.getInputStream(entries.get(1)).readAllBytes(), "UTF-8");
			assertTrue(gpx.contains("<gpx version='1.1'"));
			assertTrue(gpx.contains("<name>Burgsteinrunde bei Dollnstein</name>"));
			assertTrue(gpx.contains("<trkpt lat='48.8717' lon='11.0733' />"));
		}
		// Exactly one activity, the chooser, was started.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void exportSkipsAnEmptyTrackStripsNamesAndReportsAFailure() throws Exception {
		SQLiteDatabase db = DBHelper.get(menu).getWritableDatabase();
		// Subject 1 gets a track with no points, and subject 2 gets a name with characters that
		// the export strips.
		File empty = new File(menu.getCacheDir(), "gpx/leer.gpx"); // a track file without points
		empty.getParentFile().mkdirs();
		Files.write(empty.toPath(), "<gpx></gpx>".getBytes("UTF-8"));
		db.execSQL("UPDATE zNLAttribute SET zValue = 'leer.gpx' WHERE zSubject = 1 AND zAttName = 'gPSTrack'");
		db.execSQL("UPDATE zNLSubject SET zSubjectName = 'Burgstein: Felsen & Wacholder/Heide' WHERE z_pk = 2");
		GPXExporter.exportGPX(menu, ALTMUEHLTAL);
		waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
		// The empty track is reported by a toast, yet the export still finishes with the other
		// tracks.
		assertTrue(ShadowToast.showedToast("Mindestens eine GPX-Datei ('leer.gpx') konnte nicht verarbeitet werden!"));
		Intent send = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		try (ZipFile zip = new ZipFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
			List<? extends ZipEntry> entries = Collections.list(zip.entries());
			// Seven tours minus the one with the empty track.
			assertEquals(6, entries.size());
			// Trace: ':' is dropped from "Burgstein: Felsen & Wacholder/Heide", then '&' leaving
			// two spaces, then '/' joining "WacholderHeide".
			assertEquals("Burgstein Felsen  WacholderHeide.gpx", entries.get(0).getName());
			String gpx = new String(zip.getInputStream(entries.get(0)).readAllBytes(), "UTF-8");
			assertTrue(gpx.contains("<name>Burgstein Felsen  WacholderHeide</name>"));
		}

		// a track that is neither in the assets, the cache nor on the server stops the export
		db.execSQL("UPDATE zNLAttribute SET zValue = 'fehlt.gpx' WHERE zSubject = 2 AND zAttName = 'gPSTrack'");
		GPXExporter.exportGPX(menu, ALTMUEHLTAL);
		String failed = "Die Daten konnten nicht exportiert werden. Bitte versuchen Sie es später noch einmal.";
		// A missing track aborts the whole export: only the failure toast appears and no chooser
		// is started.
		waitFor(() -> ShadowToast.showedToast(failed));
		assertTrue(ShadowToast.showedToast(failed));
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	private Intent fromMainMenu() {
		// The click only records the started intent; tests launch the store screen from it
		// themselves.
		menu.findViewById(R.id.buttonContentPacks).performClick();
		return shadowOf(menu).getNextStartedActivity();
	}

	private ListView openStore(Intent intent) throws Exception {
		ContentpacksActivity activity = Robolectric.buildActivity(ContentpacksActivity.class, intent).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.listView);
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	private View row(ListView list, int position) {
		// Builds a fresh row view for the position, independent of what the list has laid out, so
		// rows outside the visible area can be checked.
		return list.getAdapter().getView(position, null, list);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private int icon(View row) {
		// Identifies the buy button icon by the drawable resource it was created from.
		return shadowOf(((ImageView) row.findViewById(R.id.buyButton)).getDrawable()).getCreatedFromResId();
	}

	private Dialog shown(Class<?> type) {
		Dialog ret = null;
		// Keeps the last match in the shown-dialogs list, so with several showing dialogs of the
		// type the later one wins.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (type.isInstance(d) && d.isShowing())
				ret = d;
		return ret;
	}

	/** The showing question whether to download the pack's content, or null. */
	private AlertDialog offer(String pack) {
		// Matches the full message text, so another pack's offer or changed wording yields null.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && ("Sollen die Daten für das Paket '" + pack
					+ "' jetzt heruntergeladen werden?").equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return (AlertDialog) d;
		return null;
	}

	private int boughtPlaces(String pack) {
		// Counts places flagged bought for the pack's localized name, to see a purchase unlock
		// them.
		Cursor c = DBHelper.get(menu).sql("SELECT COUNT(*) FROM zNLGeoLocation WHERE zBought = 1 AND zContentPackLocalizedName = ?", pack);
		c.moveToFirst();
		int ret = c.getInt(0);
		c.close();
		return ret;
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times with 50 ms pauses, about ten seconds, and returns without failing
		// when the condition never holds; the following assertions report a timeout.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			idle(50);
	}

	private void idle(long millis) throws InterruptedException {
		// Sleeps first so background threads can post their results, then runs everything queued
		// on the main looper.
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
