/*
 * Sets up a details screen with two action-bar tabs, "Details" and "Karte", each backed by a
 * FragmentTabListener that shows a DetailsFragment or a MapFragment under the tags "details" and
 * "map". The selected tab index is saved under "tabIndex" and restored when the activity is
 * recreated. A static ItemsListFragment reference is read by DetailsFragment to decide whether
 * next/previous stepping is offered and to supply the entries it steps through.
 */
package de.ralsabex.tourenframework.app.details;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import de.ralsabex.tourenframework.app._implementierung.TourDetailsDelegate;
import de.ralsabex.tourenframework.app.helpers.FragmentTabListener;
import de.ralsabex.tourenframework.app.helpers.ImageViewAsyncLoad;
import de.ralsabex.tourenframework.app.helpers.location.LocationAwareActivity;
import de.ralsabex.tourenframework.app.itemslist.ItemsListFragment;
import de.ralsabex.tourenframework.app.map.MapFragment;

public class DetailsActivity extends LocationAwareActivity {
	private final FragmentTabListener detailsFTL = new FragmentTabListener<DetailsFragment>(this, "details", DetailsFragment.class);
	/**
	 * The tag "map" must match the lookup in DetailsFragment.moveToPosition, which finds this
	 * fragment by that tag to point it at the newly shown subject.
	 */
	private final FragmentTabListener mapFTL = new FragmentTabListener<MapFragment>(this, "map", MapFragment.class);
	/**
	 * Shared with DetailsFragment: while null, its next/previous menu items are removed; when set,
	 * its adapter's cursor supplies the rows to step through.
	 */
	public static ItemsListFragment itemsListFragment;
	DetailsDelegate detailsDelegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		final String subjectID = intent.getStringExtra("pk");
		if (subjectID != null) {
	        detailsDelegate = new TourDetailsDelegate();
		}

		ActionBar.Tab tab = getSupportActionBar().newTab();
		tab.setText("Details");
		tab.setTag(0);
		tab.setTabListener(detailsFTL);
		getSupportActionBar().addTab(tab);

		tab = getSupportActionBar().newTab();
		tab.setText("Karte");
		tab.setTag(1);
		tab.setTabListener(mapFTL);
		getSupportActionBar().addTab(tab);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Restores the tab stored by onSaveInstanceState; a fresh start selects the Details tab at
		// index 0.
		if (savedInstanceState != null) {
			int index = savedInstanceState.getInt("tabIndex");
			getSupportActionBar().setSelectedNavigationItem(index);
		} else {
			getSupportActionBar().setSelectedNavigationItem(0);
		}
		ImageViewAsyncLoad.initIfNotInited(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tabIndex", getSupportActionBar().getSelectedNavigationIndex());
	}	

}
