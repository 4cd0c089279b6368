/*
 * Exercises the filter screen from both the tour list and the map. The screen is opened from the
 * host's filter item, and its sub fragments, one per criterion, are read from the child fragment
 * manager of "filterFragment". Applying a filter changes the list count or the markers and
 * switches the host's icon to reset, and tapping that item while a filter is active clears the
 * filter instead of opening the screen. Multi choice dialogs load their items on a background
 * task, so the helpers sleep and drain the main looper until a dialog appears. Further tests check
 * the SQL text each sub fragment builds and that choices arriving after the screen has closed show
 * no dialog.
 */
package de.ralsabex.tourenframework.app.itemslist.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import de.ralsabex.tourenframework.app.helpers.database.DBHelper;
import de.ralsabex.tourenframework.app.itemslist.ItemsListActivity;
import de.ralsabex.tourenframework.app.mainMenu.MainMenuActivity;
import de.ralsabex.tourenframework.app.map.MapActivity;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

	@Before
	public void setUp() throws Exception {
		AppStart.prepareHost();
		// the bundled database as on a fresh start (DBHelper's instance outlives a test)
		DBHelper.init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void listFilterNarrowsResetsAndCancels() throws Exception {
		// The intent comes from a real tap on the main menu's All button, so the list gets the
		// same extras as in the app.
		ActivityController<ItemsListActivity> controller = Robolectric.buildActivity(ItemsListActivity.class, fromMainMenu(R.id.buttonAll)).setup();
		ItemsListActivity list = controller.get();
		// Without a filter the list holds the seven tours of the enclosed pack.
		assertEquals(7, list.getListView().getAdapter().getCount());

		FilterActivity filter = openFilter(list);
		List<Fragment> subs = subFragments(filter);
		// For tours there are five criteria: 0 difficulty, 1 climbing, 2 duration, 3 season, 4
		// packs.
		assertEquals(5, subs.size());
		assertEquals("Jahreszeit:", label(subs.get(3)));
		assertEquals("Inhaltspakete", label(subs.get(4)));
		ShadowAlertDialog packs = openChoices(subs.get(4));
		// only the packs of enabled SKUs: the enclosed one
		assertArrayEquals(new CharSequence[] { "Naturpark Altmühltal" }, packs.getItems());
		// Choosing the single pack together with Schwer leaves two tours, and the host's icon
		// turns into reset.
		packs.clickOnItem(0);
		radio(subs.get(0), 3).performClick(); // Schwer
		shadowOf(filter).clickMenuItem(R.id.action_filter);
		assertEquals(2, list.getListView().getAdapter().getCount());
		assertEquals(R.drawable.ic_action_reset_filter_icon, filterIcon(list));

		// With a filter active, the same item resets instead of starting FilterActivity, so no
		// activity is started and all seven rows return.
		shadowOf(list).clickMenuItem(R.id.action_filter);
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals(7, list.getListView().getAdapter().getCount());
		assertEquals(R.drawable.ic_action_filter_icon, filterIcon(list));

		filter = openFilter(list);
		subs = subFragments(filter);
		// Schwer combined with under 100 m of climbing matches no tour, so the filter is reset
		// with a toast and the list keeps all seven rows.
		radio(subs.get(0), 3).performClick(); // Schwer
		radio(subs.get(1), 1).performClick(); // <100 Hm
		shadowOf(filter).clickMenuItem(R.id.action_filter);
		assertEquals("Keine Ergebnisse! Filter wird zurückgesetzt.", ShadowToast.getTextOfLatestToast());
		assertEquals(7, list.getListView().getAdapter().getCount());

		// Cancelling finishes the filter screen without applying Leicht, so the count stays at
		// seven.
		filter = openFilter(list);
		radio(subFragments(filter).get(0), 1).performClick(); // Leicht
		shadowOf(filter).clickMenuItem(R.id.action_cancel);
		assertTrue(filter.isFinishing());
		assertEquals(7, list.getListView().getAdapter().getCount());
		// Tears the list activity down so it is destroyed before the next test.
		controller.pause().stop().destroy();
	}

	@Test
	public void mapFilterShowsMatchingMarkersAndResets() throws Exception {
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, fromMainMenu(R.id.buttonMap)).setup();
		MapActivity map = controller.get();
		// The map fragment is added asynchronously, so the loop waits up to 100 steps of 50 ms for
		// it. The final idle drains whatever is still queued.
		for (int i = 0; i < 100 && map.getSupportFragmentManager().findFragmentByTag("map") == null; i++)
			idle(50);
		idle(0);
		// The fragment tagged "map" holds a SupportMapFragment, also tagged "map", in its child
		// manager, and the GoogleMap comes from that inner one.
		GoogleMap gmap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentByTag("map")
				.getChildFragmentManager().findFragmentByTag("map")).getMap();

		FilterActivity filter = openFilter(map);
		List<Fragment> subs = subFragments(filter);
		// For the map the first criterion is the bought state, and the packs follow at index 1.
		assertEquals("Gekauft:", label(subs.get(0)));
		ShadowAlertDialog packs = openChoices(subs.get(1));
		// every pack by its localized name, bought or not
		assertArrayEquals(new CharSequence[] { "Chiemgau & Chiemsee", "Donauradweg Bayern", "Naturpark Altmühltal" }, packs.getItems());
		// Choosing Chiemgau alone leaves seven markers, all south of latitude 48.
		packs.clickOnItem(0);
		shadowOf(filter).clickMenuItem(R.id.action_filter);
		idle(0);
		assertEquals(7, gmap.getMarkers().size());
		assertFalse(hasMarkerNorthOf48(gmap)); // all at the Chiemsee
		assertEquals(R.drawable.ic_action_reset_filter_icon, filterIcon(map));

		// While a filter is active the item resets it, which brings back markers north of 48.
		shadowOf(map).clickMenuItem(R.id.action_filter);
		idle(0);
		assertTrue(hasMarkerNorthOf48(gmap));
		assertEquals(R.drawable.ic_action_filter_icon, filterIcon(map));

		filter = openFilter(map);
		subs = subFragments(filter);
		// Bought combined with a pack that is not bought matches nothing. The map reports this
		// with a dialog rather than a toast, restores all markers and shows the plain filter icon
		// again.
		radio(subs.get(0), 1).performClick(); // Gekauft
		openChoices(subs.get(1)).clickOnItem(0); // Chiemgau, not bought
		shadowOf(filter).clickMenuItem(R.id.action_filter);
		idle(0);
		assertEquals("Mit den gewählten Filtereinstellungen wurden keine Einträge gefunden. Der Filter wurde zurückgesetzt.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(hasMarkerNorthOf48(gmap));
		assertEquals(R.drawable.ic_action_filter_icon, filterIcon(map));
		controller.pause().stop().destroy();
	}

	@Test
	public void subFragmentsBuildTheirConditions() throws Exception {
		// Builds the filter screen directly with type "Touren", with no host, to read the
		// conditions its sub fragments return.
		FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, new Intent().putExtra("type", "Touren")).setup().get();
		idle(0);
		List<Fragment> subs = subFragments(filter);
		FilterSubFragment duration = (FilterSubFragment) subs.get(2);
		// With the first choice, "Alle", selected, a sub fragment returns null and adds no
		// condition. Choice 2 gives a range that excludes 2.0 and includes 5.0.
		assertNull(duration.sqlConditions()); // "Alle"
		radio(subs.get(2), 2).performClick();
		assertEquals("s.zDouble_0 > 2.0 AND s.zDouble_0 <= 5.0", duration.sqlConditions());
		radio(subs.get(2), 0).performClick();
		assertNull(duration.sqlConditions());

		FilterSubFragment packs = (FilterSubFragment) subs.get(4);
		assertNull(packs.sqlConditions());
		ShadowAlertDialog choices = openChoices(subs.get(4));
		// Only a chosen item produces a condition; item 0 of the tour packs gives the pack key '1'
		// in an IN list.
		assertNull(packs.sqlConditions()); // opened, nothing chosen
		choices.clickOnItem(0);
		assertEquals("zContentPack IN ('1')", packs.sqlConditions());

		// The map variant matches packs by localized name rather than by key, so item 2 gives the
		// name itself.
		filter = Robolectric.buildActivity(FilterActivity.class, new Intent().putExtra("type", "Map")).setup().get();
		idle(0);
		subs = subFragments(filter);
		openChoices(subs.get(1)).clickOnItem(2);
		assertEquals("zContentPackLocalizedName IN ('Naturpark Altmühltal')", ((FilterSubFragment) subs.get(1)).sqlConditions());
	}

	@Test
	public void screenLeftEarlySavesStateAndDropsLateChoices() throws Exception {
		// Saving state straight after create, before the sub fragments exist, must not throw.
		Intent tours = new Intent().putExtra("type", "Touren");
		// state saved before the filter shows its parts
		Robolectric.buildActivity(FilterActivity.class, tours).create().saveInstanceState(new Bundle());

		// the choices finish loading after the screen is left
		List<Runnable> loads = new ArrayList<>();
		// Background tasks are collected instead of run, so the test decides when the choices
		// finish loading.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		ActivityController<FilterActivity> controller = Robolectric.buildActivity(FilterActivity.class, tours).setup();
		idle(0);
		// Tapping the packs button queues its load as loads.get(0). Running it and then destroying
		// the screen before draining the looper lets the result arrive after the screen has
		// closed, and no dialog may appear then.
		subFragments(controller.get()).get(4).getView().findViewById(R.id.filterButton).performClick();
		loads.get(0).run();
		controller.pause().stop().destroy();
		idle(0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Builds a fresh main menu, taps the button and returns the intent that tap started, so the
	 * host gets the same extras as in the app.
	 */
	private Intent fromMainMenu(int button) {
		Activity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(button).performClick();
		return shadowOf(menu).getNextStartedActivity();
	}

	/**
	 * Valid only while the host has no active filter, because otherwise the tap resets the filter
	 * and starts nothing. The idle lets the sub fragments be added before they are read.
	 */
	private FilterActivity openFilter(Activity activity) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.action_filter);
		FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		idle(0);
		return filter;
	}

	private List<Fragment> subFragments(FilterActivity filter) {
		// The indexes used by the tests refer to the order of this list.
		return filter.getSupportFragmentManager().findFragmentByTag("filterFragment").getChildFragmentManager().getFragments();
	}

	private String label(Fragment sub) {
		return ((TextView) sub.getView().findViewById(R.id.label)).getText().toString();
	}

	private View radio(Fragment sub, int index) {
		// Child 0 of the group is the "Alle" choice, which produces no condition.
		return ((RadioGroup) sub.getView().findViewById(R.id.radioGroup)).getChildAt(index);
	}

	/** Taps the multi choice button; its choices load in the background on the first tap. */
	private ShadowAlertDialog openChoices(Fragment sub) throws InterruptedException {
		// The dialog that was latest before the tap is remembered, so the loop can wait up to 100
		// steps of 50 ms until a different one becomes latest.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		sub.getView().findViewById(R.id.filterButton).performClick();
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == before; i++)
			idle(50);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	private int filterIcon(Activity activity) throws Exception {
		// Draining first lets an icon change from applying or resetting reach the toolbar. The
		// icon is identified by the drawable resource it was created from.
		idle(0);
		Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
		return shadowOf(bar.getMenu().findItem(R.id.action_filter).getIcon()).getCreatedFromResId();
	}

	private boolean hasMarkerNorthOf48(GoogleMap gmap) {
		for (Marker m : gmap.getMarkers())
			if (m.getPosition().latitude > 48)
				return true;
		return false;
	}

	/**
	 * The sleep gives background threads time to finish before the results they posted run on the
	 * main looper.
	 */
	private void idle(long millis) throws InterruptedException {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
