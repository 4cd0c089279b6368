/*
 * Runs the all-tours list with tablet landscape qualifiers. In that layout ItemsListActivity hosts
 * a DetailsFragment and a MapFragment beside the list instead of starting DetailsActivity. The
 * test checks that the first tour is shown without a tap, that the toolbar menu lacks next/prev,
 * and that butMap and butDetails flip the ViewAnimator. It also checks that tapping another row
 * updates both the details and the map's single marker.
 */
package de.ralsabex.tourenframework.app.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import de.talmelix.fahrradguide.bayern.AppStart;
import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.itemslist.ItemsListActivity;
import de.ralsabex.tourenframework.app.mainMenu.MainMenuActivity;
import de.ralsabex.tourenframework.app.map.MapFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class DetailsFragmentTest {

	@Before
	public void setUp() throws Exception {
		AppStart.prepareHost();
	}

	@Test
	public void tabletListShowsFirstTourBesideItAndTheMapSwitchShowsTheSelectedTour() throws Exception {
		ItemsListActivity list = openAllTours();
		// In the split layout, opening the list starts no activity.
		assertNull(shadowOf(list).getNextStartedActivity());
		DetailsFragment details = (DetailsFragment) list.getSupportFragmentManager().findFragmentById(R.id.detailsFragment);
		MapFragment map = (MapFragment) list.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
		// The first tour is shown before any tap.
		assertEquals("1", details.getSubjectID());
		assertEquals("Altmühltal-Radweg: Eichstätt – Pappenheim", ((TextView) details.getView().findViewById(R.id.text1)).getText().toString());
		assertEquals(View.VISIBLE, list.findViewById(R.id.radioGroup).getVisibility());
		ViewAnimator switcher = (ViewAnimator) list.findViewById(R.id.viewSwitcher);
		assertEquals(0, switcher.getDisplayedChild());
		// the list is beside the details: no next / prev
		Menu menuOfList = ((Toolbar) list.findViewById(R.id.action_bar)).getMenu();
		assertNull(menuOfList.findItem(R.id.action_next));
		// The favourite item stays, because it acts on the tour shown beside the list.
		assertNotNull(menuOfList.findItem(R.id.action_favorites));

		list.findViewById(R.id.butMap).performClick();
		assertEquals(1, switcher.getDisplayedChild());
		// The Google map lives in the "map" child fragment of MapFragment. It holds one marker, at
		// the shown tour's latitude.
		GoogleMap googleMap = ((SupportMapFragment) map.getChildFragmentManager().findFragmentByTag("map")).getMap();
		assertEquals(1, googleMap.getMarkers().size());
		assertEquals(48.8917, googleMap.getMarkers().get(0).getPosition().latitude, 1e-6);

		ListView lv = list.getListView();
		// Tapping row 1 updates both fragments in place. The marker is replaced rather than added,
		// so there is still only one.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, lv.getItemIdAtPosition(1));
		assertEquals("Beilngries und der Main-Donau-Kanal", ((TextView) details.getView().findViewById(R.id.text1)).getText().toString());
		assertEquals(1, googleMap.getMarkers().size());
		assertEquals(49.034, googleMap.getMarkers().get(0).getPosition().latitude, 1e-6);
		list.findViewById(R.id.butDetails).performClick();
		assertEquals(0, switcher.getDisplayedChild());
	}

	@Test
	@Config(qualifiers = "xlarge-land-xxhdpi")
	public void tabletOfAHigherDensityShowsTheSplitViewToo() throws Exception {
		ItemsListActivity list = openAllTours();
		assertNull(((Toolbar) list.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_next));
	}

	/** "Alle Touren" from the main menu, as a user opens it. */
	private ItemsListActivity openAllTours() {
		Activity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.buttonAll).performClick();
		ItemsListActivity list = Robolectric.buildActivity(ItemsListActivity.class,
				shadowOf(menu).getNextStartedActivity()).setup().get();
		// Idling lets the fragments finish loading before the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}
}
