/*
 * Exercises the tour details screen, opened by a tap in the all-tours list or directly with a "pk"
 * extra. The screen shows title rows, zebra-striped info rows, contact text with links, a picture
 * loaded from the server, and Details/Karte tabs. Options menu items toggle the favourite, step
 * through the tapped list and open AddInfoActivity with the trail maps. A last test checks that
 * the image loader's disk cache keeps a whole file even when its listener cancels. Every test
 * begins with AppStart.prepareHost and navigates as a user would from MainMenuActivity.
 */
package de.ralsabex.tourenframework.app.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.talmelix.fahrradguide.bayern.AppStart;
import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app._implementierung.AddInfoActivity;
import de.ralsabex.tourenframework.app.helpers.HistoryFavoritesHelper;
import de.ralsabex.tourenframework.app.helpers.ImageViewAsyncLoad;
import de.ralsabex.tourenframework.app.itemslist.ItemsListActivity;
import de.ralsabex.tourenframework.app.mainMenu.MainMenuActivity;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

	@Before
	public void setUp() throws Exception {
		AppStart.prepareHost();
	}

	@Test
	public void listTapOpensDetailsWithTabsTextsImageRowsAndLinks() throws Exception {
		ItemsListActivity list = allTours();
		// a place no other test uses: DBHelper skips a location within 5 m of the last one it saw
		AppStart.moveDeviceTo(48.8917, 11.1936);
		shadowOf(Looper.getMainLooper()).idle();
		DetailsActivity details = tap(list, 0);
		assertEquals("Altmühltal-Radweg: Eichstätt – Pappenheim", text(details, R.id.text1));
		assertEquals("Streckentour flussaufwärts ab Eichstätt", text(details, R.id.text2));
		assertEquals("733 m", text(details, R.id.text3));
		// Opening the details records "201" in the history.
		assertTrue(HistoryFavoritesHelper.history(details).contains("201"));

		List<String> rows = rows(details);
		// Rows 0 and 1 come before the info block. The Jahreszeit row has two spaces after its
		// colon, exactly as the activity writes it.
		assertEquals(Arrays.asList("Tourinfo", "Charakter: Streckentour", "Schwierigkeit: leicht",
				"Region: Naturpark Altmühltal", "Jahreszeit:  Frühjahr, Sommer, Herbst", "Kindgerecht: Nein",
				"Ausgangspunkt: Eichstätt, Bahnhof Stadt", "Endpunkt: Pappenheim, Bahnhof",
				"Markierung: Altmühltal-Radweg (grüner Radler mit Fluss)", "Dauer: Halbtagestour", "Wissenswertes"),
				rows.subList(2, 13));
		// rows.get(25) is the route text itself. Only its place between the Wegbeschreibung header
		// and the author row is asserted.
		assertEquals(Arrays.asList("Wegbeschreibung", rows.get(25), "Autor: Talmelix-Redaktion"), rows.subList(24, 27));
		ViewGroup container = (ViewGroup) details.findViewById(R.id.detailsViewContainer);
		int even = details.getResources().getColor(R.color.zebraTableBGColor1);
		int odd = details.getResources().getColor(R.color.zebraTableBGColor2);
		// Stripes alternate over container children 3 to 11. Index 3 takes even
		// (zebraTableBGColor1) and index 4 takes odd, so the background colour follows the index
		// parity.
		for (int i = 3; i < 12; i++)
			assertEquals(i % 2 == 1 ? even : odd, ((ColorDrawable) container.getChildAt(i).getBackground()).getColor());

		// rows lists the container's children in order, so indexOf also gives the child index of
		// this row.
		TextView info = (TextView) container.getChildAt(rows.indexOf(
				"Tourist Info: Tourist-Info Eichstätt, Tel. 08421 123456, info@example.com, www.example.com/altmuehltal"));
		List<String> links = new ArrayList<String>();
		for (URLSpan span : ((Spanned) info.getText()).getSpans(0, info.length(), URLSpan.class))
			links.add(span.getURL());
		assertTrue(links.containsAll(Arrays.asList("tel:08421 123456", "mailto:info@example.com",
				"http://www.example.com/altmuehltal")));

		// the asset thumbnail is only 120 px wide, so the picture comes from the server
		ImageView image = (ImageView) details.findViewById(R.id.imageView1);
		// Polls for up to 100 × 100 ms, about 10 s, because the picture loads on another thread.
		// Each idle delivers a finished load to the main thread.
		for (int i = 0; i < 100 && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() != 320; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		ActionBar bar = details.getSupportActionBar();
		assertEquals("Details", bar.getTabAt(0).getText());
		assertEquals("Karte", bar.getTabAt(1).getText());
		// Selecting the Karte tab shows the fragment tagged "map" and detaches the one tagged
		// "details".
		bar.selectTab(bar.getTabAt(1));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(details.getSupportFragmentManager().findFragmentByTag("map").isVisible());
		assertTrue(details.getSupportFragmentManager().findFragmentByTag("details").isDetached());
	}

	@Test
	public void menuTogglesFavouriteAndStepsThroughTheTappedListToItsEnds() throws Exception {
		DetailsActivity details = tap(allTours(), 0);
		MenuItem fave = shadowOf(details).getOptionsMenu().findItem(R.id.action_favorites);
		// Clicking the same item twice toggles the favourite on and then off. A toast confirms
		// each direction.
		click(details, fave);
		assertEquals("Zu Favoriten hinzugefügt", ShadowToast.getTextOfLatestToast());
		assertTrue(HistoryFavoritesHelper.favorites(details).contains("201"));
		click(details, fave);
		assertEquals("Von Favoriten entfernt", ShadowToast.getTextOfLatestToast());
		assertFalse(HistoryFavoritesHelper.favorites(details).contains("201"));

		// At position 0 there is no previous entry, so only a toast appears. Next then loads
		// position 1 into the same activity and updates its "position" extra and the history.
		click(details, R.id.action_prev);
		assertEquals("Keine weiteren Einträge", ShadowToast.getTextOfLatestToast());
		click(details, R.id.action_next);
		assertEquals("Beilngries und der Main-Donau-Kanal", text(details, R.id.text1));
		assertEquals(1, details.getIntent().getIntExtra("position", -1));
		assertTrue(HistoryFavoritesHelper.history(details).contains("205"));

		// Position 6 is the last of the seven tours that tap() asserts, so next stops there and
		// the title stays.
		details = tap(allTours(), 6);
		ShadowToast.reset();
		// reset() clears the earlier toast, so the assertion below can only see one raised by this
		// click.
		click(details, R.id.action_next);
		assertEquals("Keine weiteren Einträge", ShadowToast.getTextOfLatestToast());
		assertEquals("Treuchtlinger Jurahöhen", text(details, R.id.text1));
		click(details, R.id.action_prev);
		assertEquals("Riedenburger Dreiburgenrunde", text(details, R.id.text1));
	}

	@Test
	public void relatedOpensTheTrailMapsInAPagerWithIndicator() throws Exception {
		// The first tour has two trail maps, so the pager has two pages and the indicator is
		// shown.
		AddInfoActivity maps = related(tap(allTours(), 0));
		assertEquals("Karten", maps.getTitle().toString());
		ViewPager pager = (ViewPager) maps.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, maps.findViewById(R.id.indicator).getVisibility());
		// A page's ImageView is its first child. It is polled like the details picture because it
		// also loads on another thread.
		ImageView page = (ImageView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
		for (int i = 0; i < 100 && page.getDrawable() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// trail maps have no asset thumbnail: the picture comes from the server
		assertNotNull(page.getDrawable());
	}

	@Test
	public void trailMapNamesFollowTheRulesAndOneMapHidesTheIndicator() throws Exception {
		// For pk "1", the map and profile images are returned in that order, both under
		// trailmaps/.
		assertEquals(Arrays.asList("trailmaps/alt01_karte_S.jpg", "trailmaps/alt01_profil_S.jpg"),
				new ArrayList<String>(AddInfoActivity.loadImageNames(context(), "1")));
		// "!" drops the bildKartenausschnitt_S map
		assertEquals(Arrays.asList("trailmaps/alt03_profil_S.jpg"),
				new ArrayList<String>(AddInfoActivity.loadImageNames(context(), "3")));
		// Opened directly with pk "3", the single remaining map leaves a one-page pager, and the
		// indicator is hidden.
		AddInfoActivity maps = related(open("3"));
		assertEquals(1, ((ViewPager) maps.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(View.INVISIBLE, maps.findViewById(R.id.indicator).getVisibility());
	}

	@Test
	public void dauerSeasonsAndWissenswertesFollowTheData() throws Exception {
		// Each case holds a pk, its expected Dauer row and its season row. For example, pk "14" is
		// a Kurztour in all four seasons. None of these tours has entries under Wissenswertes, so
		// that header must be absent.
		String[][] cases = { { "14", "Dauer: Kurztour", "Jahreszeit:  Frühjahr, Sommer, Herbst, Winter" },
				{ "13", "Dauer: Halbtagestour", "Jahreszeit:  Sommer" },
				{ "7", "Dauer: Tagestour", "Jahreszeit:  Sommer, Herbst" },
				{ "22", "Dauer: Mehrtagestour", "Jahreszeit:  Sommer, Herbst" } };
		for (String[] c : cases) {
			List<String> rows = rows(open(c[0]));
			assertTrue(c[0], rows.contains(c[1]));
			assertTrue(c[0], rows.contains(c[2]));
			assertFalse(c[0], rows.contains("Wissenswertes"));
		}
		List<String> rows = rows(open("3"));
		int header = rows.indexOf("Wissenswertes");
		// For pk "3", the three rows after the header come from the data, and Wegbeschreibung
		// follows directly, so nothing else sits in that section.
		assertEquals(Arrays.asList("Einkehr: Klosterschenke Weltenburg",
				"Tipp: Mit dem Schiff durch den Donaudurchbruch zurück, das Rad fährt mit.",
				"Sehenswertes: Befreiungshalle, Weltenburger Enge, Klosterkirche", "Wegbeschreibung"),
				rows.subList(header + 1, header + 5));
	}

	@Test
	public void pictureWhoseDisplayWasCancelledIsCachedWhole() throws Exception {
		// Sets up the ImageLoader singleton, so that its disk cache exists.
		ImageViewAsyncLoad.initIfNotInited(context());
		DiskCache cache = ImageLoader.getInstance().getDiskCache();
		String uri = "http://localhost:8642/pictures/cancelled.jpg";
		// the display stops wanting the picture after its first chunk was saved
		assertTrue(cache.save(uri, new ByteArrayInputStream(new byte[100000]), (current, total) -> current == 0));
		assertEquals(100000, cache.get(uri).length());
	}

	/**
	 * The list as a user reaches it: the main menu's "all" button, then the activity that button
	 * starts.
	 */
	private ItemsListActivity allTours() {
		Activity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.buttonAll).performClick();
		return Robolectric.buildActivity(ItemsListActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	private DetailsActivity tap(ItemsListActivity list, int position) {
		ListView lv = list.getListView();
		// Every tap expects the seven tours of the enclosed pack.
		assertEquals(7, lv.getCount());
		// performItemClick needs a row view, so one is built from the adapter. The intent the list
		// then starts is used to build the DetailsActivity.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getItemIdAtPosition(position));
		return Robolectric.buildActivity(DetailsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	private DetailsActivity open(String pk) {
		// Started this way, the activity gets only "pk" and no list position.
		return Robolectric.buildActivity(DetailsActivity.class, new Intent(context(), DetailsActivity.class)
				.putExtra("pk", pk)).setup().get();
	}

	private AddInfoActivity related(DetailsActivity details) {
		click(details, R.id.action_related);
		return Robolectric.buildActivity(AddInfoActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
	}

	private void click(Activity activity, int id) {
		click(activity, shadowOf(activity).getOptionsMenu().findItem(id));
	}

	private void click(Activity activity, MenuItem item) {
		assertNotNull(item);
		// The item is routed through onMenuItemSelected for the options panel, as a real menu tap
		// would be. The looper is then idled so posted work and toasts land.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Every child of the container is assumed to be a TextView. Any other child type makes the
	 * cast throw.
	 */
	private static List<String> rows(Activity activity) {
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.detailsViewContainer);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < container.getChildCount(); i++)
			rows.add(((TextView) container.getChildAt(i)).getText().toString());
		return rows;
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}
}
