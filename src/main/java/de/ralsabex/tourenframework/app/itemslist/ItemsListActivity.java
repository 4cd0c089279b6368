/*
 * Hosts the items list fragment and drives it from the action bar: search text, the filter toggle
 * and a sort button that cycles through three columns are all forwarded to ItemsListFragment,
 * which rebuilds its query. In a layout that also contains the details fragment, two buttons
 * switch a ViewAnimator between details and map, and the map is pointed at the subject the details
 * show. Intent extras decide which menu items appear and which sort applies first. FilterActivity
 * reaches the list fragment through a static field, which is set before it starts and cleared when
 * this activity is destroyed.
 */
package de.ralsabex.tourenframework.app.itemslist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.ViewAnimator;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.details.DetailsFragment;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;
import de.ralsabex.tourenframework.app.helpers.location.LocationAwareActivity;
import de.ralsabex.tourenframework.app.itemslist.filter.FilterActivity;
import de.ralsabex.tourenframework.app.map.MapFragment;

public class ItemsListActivity extends LocationAwareActivity {

	/**
	 * Parallel to sortIcons: the sort column at index i is shown with the icon at the same index,
	 * and both are indexed by currentSort.
	 */
	private String[] sortFields;
	private int[] sortIcons;
	/**
	 * -1 means no sort has been applied yet. The first onPrepareOptionsMenu replaces it with the
	 * "initialSort" extra, which must lie in 0..2.
	 */
	private int currentSort = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Index 0 sorts by distance, 1 by name and 2 by ZPK. The "initialSort" extra and the
		// cycling in onOptionsItemSelected rely on this order.
		sortFields = new String[] { "ZDISTANCEFROMCURRENTLOCATION", "ZSUBJECTNAME", "ZPK" };
		sortIcons = new int[] { R.drawable.sort_button_km, R.drawable.sort_button_abc, R.drawable.sort_button_ordered };
		setContentView(R.layout.items_list_activity);
		DBHelper.init(getApplicationContext());

		// A split view is recognised only by the details fragment being present in the inflated
		// layout.
		if (isSplitView()) {
			findViewById(R.id.butDetails).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Child 0 of the switcher holds the details and child 1 the map. Switching
					// happens only if a different child is showing.
					if (((ViewAnimator) findViewById(R.id.viewSwitcher)).getDisplayedChild() != 0) {
						((ViewAnimator) findViewById(R.id.viewSwitcher)).setDisplayedChild(0);
					}
				}
			});
			findViewById(R.id.butMap).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (((ViewAnimator) findViewById(R.id.viewSwitcher)).getDisplayedChild() != 1) {
						((ViewAnimator) findViewById(R.id.viewSwitcher)).setDisplayedChild(1);
						DetailsFragment details = (DetailsFragment) getSupportFragmentManager().findFragmentById(R.id.detailsFragment);
						// Null while the details show no subject yet, and then the map is left as
						// it is. A non-numeric id would make Long.parseLong throw.
						String dsid = details.getSubjectID();
						if (dsid != null) {
							long lid = Long.parseLong(dsid);
							MapFragment map = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
							map.setSubjectPKs(new long[] { lid });
						}
					}
				}
			});
		}
	}

	private boolean isSplitView() {
		DetailsFragment details = (DetailsFragment) getSupportFragmentManager().findFragmentById(R.id.detailsFragment);
		return details != null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.items_list, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// set filter button status
		if (getIntent().getStringExtra("filterType") == null) {
			// Without a "filterType" extra there is nothing to filter by, so the button is hidden.
			// Otherwise its icon shows whether tapping it will reset a filter or open the filter
			// screen.
			menu.findItem(R.id.action_filter).setVisible(false);
		} else {
			ItemsListFragment ilf = (ItemsListFragment) getSupportFragmentManager().findFragmentById(R.id.itemsListFragment);
			MenuItem filterButton = menu.findItem(R.id.action_filter);
			if (ilf.isFiltered()) {
				filterButton.setIcon(R.drawable.ic_action_reset_filter_icon);
			} else {
				filterButton.setIcon(R.drawable.ic_action_filter_icon);
			}
		}

		// set sort button status
		if (getIntent().getBooleanExtra("noSortButton", false)) {
			menu.findItem(R.id.action_sort).setVisible(false);
		}
		// 200 of 255 makes the sort icon slightly translucent. This is applied even when the item
		// is hidden.
		menu.findItem(R.id.action_sort).getIcon().setAlpha(200);

		// setup search option
		MenuItem searchItem = menu.findItem(R.id.action_search);
		// Submitting hides the soft keyboard and runs the search in the list fragment. Returning
		// false from onQueryTextChange leaves live typing to the SearchView's default handling.
		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				// start search
				ItemsListFragment ilf = (ItemsListFragment) getSupportFragmentManager().findFragmentById(R.id.itemsListFragment);
				// hide keyboard
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				return ilf.search(s);
			}

			@Override
			public boolean onQueryTextChange(String s) {
				return false;
			}
		});
		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// reset search on collapse
				ItemsListFragment ilf = (ItemsListFragment) getSupportFragmentManager().findFragmentById(R.id.itemsListFragment);
				// The fragment turns null into an empty term, so collapsing the search view shows
				// the unsearched list again.
				ilf.search(null);
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}
		});

		// init sort button on the first preparation only; later ones (e.g. after a filter) keep the chosen sort
		ItemsListFragment ilf = (ItemsListFragment) getSupportFragmentManager().findFragmentById(R.id.itemsListFragment);
		if (currentSort < 0) {
			currentSort = getIntent().getIntExtra("initialSort", 0);
			ilf.sortBy(sortFields[currentSort]);
		}
		MenuItem sortItem = menu.findItem(R.id.action_sort);
		// Set on every preparation because filter changes invalidate the menu, and the rebuilt
		// menu must still show the icon for currentSort.
		sortItem.setIcon(getResources().getDrawable(sortIcons[currentSort]));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		ItemsListFragment ilf = (ItemsListFragment) getSupportFragmentManager().findFragmentById(R.id.itemsListFragment);
		switch (item.getItemId()) {

		case R.id.action_filter: {
			// One button works as a toggle. When a filter is active, tapping clears both the
			// conditions and the stored filter screen state. Otherwise it opens FilterActivity
			// with the filter type.
			if (ilf.isFiltered()) {
				item.setIcon(R.drawable.ic_action_filter_icon);
				ilf.filter(null); // reset filter
				ilf.setSavedFilterState(null);
			} else {
				// start a new filter activity
				Intent intent = new Intent(this, FilterActivity.class);
				intent.putExtra("type", getIntent().getStringExtra("filterType"));
				// Integer.MAX_VALUE marks a missing "subtype" extra, so only a real subtype is
				// forwarded.
				int subtype = getIntent().getIntExtra("subtype", Integer.MAX_VALUE);
				if (subtype < Integer.MAX_VALUE) {
					intent.putExtra("subtype", subtype);
				}
				FilterActivity.itemsListFragment = ilf;
				startActivity(intent);
			}
			break;
		}

		case R.id.action_sort: {
			// Cycles through the three columns: from 2, ++ gives 3, and 3 % 3 wraps back to 0.
			currentSort = ++currentSort % sortFields.length;
			ilf.sortBy(sortFields[currentSort]);
			item.setIcon(getResources().getDrawable(sortIcons[currentSort]));
			break;
		}

		default:
			// Any other item, such as the home button, gets the superclass handling and its
			// result.
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	public ListView getListView() {
		ListView lv = (ListView) findViewById(R.id.listView1);
		return lv;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static field would otherwise keep the fragment of this destroyed activity reachable
		// from FilterActivity.
		FilterActivity.itemsListFragment = null;
	}

}
