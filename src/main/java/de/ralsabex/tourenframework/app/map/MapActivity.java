/*
 * Hosts one map fragment tagged "map" in the activity's content area and drives its filter from
 * the action bar. The fragment is built on a background task and attached in onPostExecute, so for
 * a short time after onCreate the tag lookup returns null, and the menu handlers check for that.
 * The filter action either clears an active filter directly or hands the fragment to
 * FilterActivity through a static field, which onDestroy clears again.
 */
package de.ralsabex.tourenframework.app.map;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.helpers.location.LocationAwareActivity;
import de.ralsabex.tourenframework.app.itemslist.filter.FilterActivity;

public class MapActivity extends LocationAwareActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The tag check keeps a recreated activity from adding a second map fragment, since
		// MapFragment retains its instance and the fragment manager already holds it after a
		// configuration change.
		if (getSupportFragmentManager().findFragmentByTag("map") == null) {
			// instantiate the map fragment off the UI thread, then attach it
			new AsyncTask<Void, Void, Fragment>() {

				@Override
				protected Fragment doInBackground(Void... params) {
					Fragment f = Fragment.instantiate(MapActivity.this,
							MapFragment.class.getName());
					return f;
				}

				protected void onPostExecute(Fragment f) {
					// Runs on the UI thread, and commit() is asynchronous, so findFragmentByTag
					// can still miss the fragment until the transaction has executed.
					getSupportFragmentManager().beginTransaction().add(android.R.id.content, f, "map").commit();
				};
			}.execute();
		}				
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {		
    	// The menu is rebuilt on every prepare so the icon follows the fragment's current filter
    	// state; for any filterType other than "Map" the menu stays empty.
    	menu.clear();
		if ("Map".equals(getIntent().getStringExtra("filterType"))) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.map, menu);
	        
	        MenuItem filterItem = menu.findItem(R.id.action_filter);
	        MapFragment mfrag = (MapFragment) getSupportFragmentManager().findFragmentByTag("map");
	        // The reset icon shows while a filter is active, so the same item toggles between
	        // opening the filter screen and clearing the filter.
	        if(mfrag != null && mfrag.isFiltered()) {		        
				filterItem.setIcon(R.drawable.ic_action_reset_filter_icon);
	        } else {
				filterItem.setIcon(R.drawable.ic_action_filter_icon);	        	
	        }
		}
	    return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_filter) {
			MapFragment mfrag = (MapFragment) getSupportFragmentManager().findFragmentByTag("map");
			// Before the asynchronously created fragment is attached there is nothing to filter.
			if (mfrag == null)
				return true;
	        // Passing null clears the filter in place; filter() then reloads the markers and
	        // invalidates this menu.
	        if(mfrag.isFiltered()) {
	        	mfrag.filter(null);
	        } else {
				Intent intent = new Intent(this, FilterActivity.class);
				intent.putExtra("type", "Map");
				// FilterActivity reaches the fragment through this static field, not through the
				// intent.
				FilterActivity.mapFragment = mfrag;
				startActivity(intent);
	        }			
			return true;
		} 
		else
			return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the static reference so FilterActivity no longer holds this activity's fragment.
		FilterActivity.mapFragment = null;
	}

}
