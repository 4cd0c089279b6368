/*
 * Drives the tour list screen as a user would. Each test taps a main menu button and builds the
 * list activity from the intent that tap started. Rows are then read by rendering every adapter
 * position. The tests cover the All list with its sort orders, distances and search, the six
 * preset buttons, favourites added from the details screen, and the history filled by opening
 * details. Lists and menus change through work posted to the main looper, so the helpers drain it
 * before reading.
 */
package de.ralsabex.tourenframework.app.itemslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.ralsabex.tourenframework.app.details.DetailsActivity;
import de.ralsabex.tourenframework.app.mainMenu.MainMenuActivity;
import de.talmelix.fahrradguide.bayern.AppStart;
import de.talmelix.fahrradguide.bayern.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ItemsListActivityTest {

	private MainMenuActivity mainMenu;

	@Before
	public void setUp() throws Exception {
		// Every test needs its own fresh main menu, because open() clicks its buttons and reads
		// the intent each click started.
		AppStart.prepareHost();
		mainMenu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
	}

	/**
	 * The button must be one that starts ItemsListActivity, because whatever intent the click
	 * started is used to build the list.
	 */
	private ItemsListActivity open(int button) {
		mainMenu.findViewById(button).performClick();
		return Robolectric.buildActivity(ItemsListActivity.class, shadowOf(mainMenu).getNextStartedActivity()).setup().get();
	}

	private static Menu menu(Activity activity) {
		// Pending main looper work is run first so the toolbar menu has been filled before it is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
	}

	/** The texts of one view of every row, in list order. */
	private static String rows(ItemsListActivity list, int viewId) {
		// Draining first lets a list swapped in by sorting, searching or filtering reach the
		// ListView. Rows are built through getView with no recycled view, so rows that are not
		// laid out on screen are read as well.
		shadowOf(Looper.getMainLooper()).idle();
		ListView listView = list.getListView();
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < listView.getCount(); i++)
			texts.append(i > 0 ? " | " : "").append(((TextView) listView.getAdapter().getView(i, null, listView).findViewById(viewId)).getText());
		return texts.toString();
	}

	private static String emptyMessage(ItemsListActivity list) {
		TextView message = (TextView) list.findViewById(R.id.noEntries);
		// Returns null while the message is hidden. Callers compare with null for a filled list
		// and wrap the result in String.valueOf before startsWith, so a hidden message fails the
		// check instead of throwing.
		return message.getVisibility() == View.VISIBLE ? message.getText().toString() : null;
	}

	private static DetailsActivity openDetails(ItemsListActivity list, int row) {
		ListView listView = list.getListView();
		// Clicks the row the way the list itself would, then builds the details activity from the
		// intent that click started.
		listView.performItemClick(listView.getChildAt(row), row, listView.getItemIdAtPosition(row));
		return Robolectric.buildActivity(DetailsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	@Test
	public void allToursShowsEnabledPackNearestFirstSortsAndSearches() {
		ItemsListActivity list = open(R.id.buttonAll);
		assertEquals("Alle Touren", list.getTitle().toString());
		// the enclosed pack's tours only, each with its thumbnail from the assets
		assertEquals("1 | 5 | 2 | 7 | 3 | 4 | 6", rows(list, R.id.textView_pk));
		ListView listView = list.getListView();
		assertNotNull(((ImageView) listView.getChildAt(0).findViewById(R.id.imageView1)).getDrawable());

		// The list was opened before the device had a position, which is why its first order is by
		// name.
		AppStart.moveDeviceTo(48.92, 11.887); // 334 m north of tour 3's start
		Menu menu = menu(list);
		// Each loop step taps sort once. After the first tap the rows stay in name order, the
		// second sorts by number, and the third sorts by distance from the moved device, starting
		// with tour 3. icons[i] is the resource the sort icon must be created from after the i-th
		// tap.
		String[] orders = { "1 | 5 | 2 | 7 | 3 | 4 | 6", "1 | 2 | 3 | 4 | 5 | 6 | 7", "3 | 4 | 7 | 5 | 1 | 2 | 6" };
		int[] icons = { R.drawable.sort_button_abc, R.drawable.sort_button_ordered, R.drawable.sort_button_km };
		for (int i = 0; i < 3; i++) {
			ItemsListContentAdapter shown = (ItemsListContentAdapter) listView.getAdapter();
			menu.performIdentifierAction(R.id.action_sort, 0);
			// The adapter captured before the tap must have its cursor closed once the tap
			// installs a new list.
			assertTrue(shown.getCursor().isClosed()); // the replaced list's cursor is released
			list.supportInvalidateOptionsMenu(); // as applying a filter does: the chosen sort stays
			assertEquals(orders[i], rows(list, R.id.textView_pk));
			assertEquals(icons[i], shadowOf(menu.findItem(R.id.action_sort).getIcon()).getCreatedFromResId());
		}
		// Distances follow the distance order with German decimal commas: metres below one
		// kilometre (334 m for tour 3), otherwise kilometres with one decimal.
		assertEquals("334 m | 15,3 km | 25,4 km | 32,9 km | 51,7 km | 59,9 km | 71,8 km", rows(list, R.id.text4));

		SearchView search = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
		// The two-word query leaves only tour 1, and the empty message stays hidden because a row
		// is shown.
		search.setQuery("Burg fluss", true);
		assertEquals("1", rows(list, R.id.textView_pk));
		assertEquals(null, emptyMessage(list));
		search.setQuery("Chiemsee", true); // the pack not bought
		// The Chiemsee tours belong to a pack that is not bought, so no row matches and the empty
		// message explains that the available packs hold no entries.
		assertEquals("", rows(list, R.id.textView_pk));
		assertTrue(String.valueOf(emptyMessage(list)).startsWith("In dieser Ansicht stehen mit den verfügbaren Inhaltspaketen keine Einträge"));
	}

	@Test
	public void presetButtonsListTheirToursUnderTheirLabel() {
		int[] buttons = { R.id.buttonFiltered1, R.id.buttonFiltered2, R.id.buttonFiltered3, R.id.buttonFiltered4,
				R.id.buttonFiltered5, R.id.buttonFiltered6 };
		// under 2 h, 2 to 5 h, over 5 h, easy, medium, hard; by name without a location
		String[] tours = { "2 | 3 | 6", "1 | 5 | 4", "7", "1 | 5 | 3", "2 | 4", "7 | 6" };
		for (int i = 0; i < buttons.length; i++) {
			ItemsListActivity list = open(buttons[i]);
			// The title must equal the button's own label, read from the menu instead of a fixed
			// string.
			assertEquals(((Button) mainMenu.findViewById(buttons[i])).getText().toString(), list.getTitle().toString());
			assertEquals(tours[i], rows(list, R.id.textView_pk));
		}
	}

	@Test
	public void favouriteAddedInDetailsShowsInFavouritesList() {
		ItemsListActivity favourites = open(R.id.buttonFavorites);
		assertEquals("Favoriten", favourites.getTitle().toString());
		// The favourites list starts empty, and its empty message says so.
		assertTrue(String.valueOf(emptyMessage(favourites)).startsWith("Keine Favoriten vorhanden!"));

		// Row 2 of the All list in name order is tour 2; its details screen's favourites action
		// adds it.
		Menu menu = menu(openDetails(open(R.id.buttonAll), 2));
		menu.performIdentifierAction(R.id.action_favorites, 0);
		assertEquals("Zu Favoriten hinzugefügt", ShadowToast.getTextOfLatestToast());
		// After adding, the favourites action switches to the minus icon.
		assertEquals(R.drawable.minus_bar_button, shadowOf(menu.findItem(R.id.action_favorites).getIcon()).getCreatedFromResId());

		// A newly opened list queries the favourites again, so it shows tour 2 and hides the empty
		// message.
		favourites = open(R.id.buttonFavorites);
		assertEquals("2", rows(favourites, R.id.textView_pk));
		assertEquals(null, emptyMessage(favourites));
	}

	@Test
	public void openedToursShowInHistoryNewestFirst() {
		ItemsListActivity history = open(R.id.buttonHistory);
		assertEquals("Chronik", history.getTitle().toString());
		assertTrue(String.valueOf(emptyMessage(history)).startsWith("Die Chronik füllt sich automatisch"));
		assertEquals(0, history.getListView().getAdapter().getCount()); // from a valid query

		ItemsListActivity all = open(R.id.buttonAll);
		// Rows 0, 1 and 2 in name order are tours 1, 5 and 2. Opening tour 1 again last makes it
		// the newest, so the history reads 1, 2, 5.
		openDetails(all, 0);
		openDetails(all, 1);
		openDetails(all, 2);
		openDetails(all, 0);
		assertEquals("1 | 2 | 5", rows(open(R.id.buttonHistory), R.id.textView_pk));
	}
}
