/*
 * Hosts one filter fragment, chosen by the intent's "type" extra, and applies or resets it from
 * the action bar. Applying reads the SQL condition of each child FilterSubFragment. For a list
 * target, the non-empty conditions are ANDed onto a base subject query, the matching primary keys
 * are collected, and an IN clause over those keys goes to the static itemsListFragment. The filter
 * fragment's state is then saved both to that fragment and to a cache file. For a map target, the
 * joined conditions go straight to mapFragment, and the list is checked first when both are set.
 * Resetting clears every sub-fragment, both targets and the cache file.
 */
package de.ralsabex.tourenframework.app.itemslist.filter;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app._implementierung.FilterFragmentMap;
import de.ralsabex.tourenframework.app._implementierung.FilterFragmentTouren;
import de.ralsabex.tourenframework.app.helpers.ValueFormatter;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;
import de.ralsabex.tourenframework.app.itemslist.ItemsListFragment;
import de.ralsabex.tourenframework.app.map.MapFragment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterActivity extends ActionBarActivity {

    /**
     * Not assigned in this class; applyFilter uses it in preference to mapFragment, and
     * resetFilter clears whichever of the two is non-null.
     */
    public static ItemsListFragment itemsListFragment;
    public static MapFragment mapFragment;


    /**
     * Hosting fragment whose child fragment manager holds the FilterSubFragments that are read for
     * conditions and reset.
     */
    private FilterFragmentBase filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_activity);
        FragmentManager fm = getSupportFragmentManager();
        // Looking up by tag first reuses the fragment the FragmentManager restored after
        // recreation, so no second copy is added.
        filter = (FilterFragmentBase) fm.findFragmentByTag("filterFragment");
        if (filter == null) {
            // The intent must carry a "type" extra; only "Touren" and "Map" create a fragment, and
            // any other value leaves filter null so nothing is added.
            if (getIntent().getStringExtra("type").equals("Touren")) {
                filter = new FilterFragmentTouren();
            }
            if (getIntent().getStringExtra("type").equals("Map")) {
                filter = new FilterFragmentMap();
            }
            if (filter != null) {
                fm.beginTransaction().add(R.id.container, filter, "filterFragment").commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_filter) {
            // Both actions close the activity afterwards, so the result is seen on the calling
            // screen.
            applyFilter(item);
            finish();
            return true;
        } else if (id == R.id.action_cancel) {
            resetFilter();
            finish();
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * In the list case the base query ends in a WHERE clause, so each non-empty condition is
     * appended as " AND cond ". For example, two sub-fragments returning "s.z_pk IN (...)" produce
     * base + " AND s.z_pk IN (...)  AND s.z_pk IN (...) ". The query runs only when at least one
     * condition was added; otherwise everything is reset.
     */
    private void applyFilter(MenuItem item) {
        if (itemsListFragment != null) {
            Set<String> pks = new HashSet<>();
            StringBuilder query = new StringBuilder(baseQuery());
            boolean filterWasAdded = false;
            for (Fragment f : filter.getChildFragmentManager().getFragments()) {
                if (f instanceof FilterSubFragment) {
                    String condition = ((FilterSubFragment) f).sqlConditions();
                    if (condition != null && condition.trim().length() > 0) {
                        query.append(" AND ").append(condition).append(" ");
                        filterWasAdded = true;
                    }
                }
            }
            if (filterWasAdded) {
                Cursor cursor = DBHelper.get(this).sql(query.toString());
                while (cursor.moveToNext()) {
                    pks.add(cursor.getString(0));
                }
                cursor.close();
                // With no matching subjects the user gets a toast and the whole filter is cleared,
                // rather than the list showing nothing.
                if (pks.size() == 0) {
                    Toast.makeText(FilterActivity.this, "Keine Ergebnisse! Filter wird zurückgesetzt.", Toast.LENGTH_LONG).show();
                    resetFilter();
                } else {
                    if (itemsListFragment != null) {
                        // The list receives only an IN clause over the collected keys, not the
                        // joined conditions, and the clause refers to the subject alias s.
                        itemsListFragment.filter(" AND s.z_pk IN " + ValueFormatter.collectionToSQLArg(pks) + " ");
                    }
                    // State is saved only after a filter that produced results, so the cache file
                    // reflects the last such filter.
                    saveFilterState();
                }
            } else {
                resetFilter();
            }
        } else if (mapFragment != null) {
            // The map gets the concatenated conditions themselves, each prefixed with AND, rather
            // than keys; no query runs here.
            StringBuilder query = new StringBuilder();
            for (Fragment f : filter.getChildFragmentManager().getFragments()) {
                if (f instanceof FilterSubFragment) {
                    String condition = ((FilterSubFragment) f).sqlConditions();
                    if (condition != null && condition.trim().length() > 0) {
                        query.append(" AND ").append(condition).append(" ");
                    }
                }
            }
            if (query.length() > 0) {
                mapFragment.filter(query.toString());
            } else {
                // null is the same value resetFilter passes to the map.
                mapFragment.filter(null);
            }
        } else {
            Log.e(null, "Fragment for filtering not set");
        }
    }

    /**
     * Shared by all instances: 0 means not yet checked, 1 means the category relation table has
     * rows, -1 means it has none. The count query therefore runs only while the value is 0.
     */
    private static int hasCategoriesFlag = 0;

    private String baseQuery() {
        if (hasCategoriesFlag == 0) {
            Cursor cursor = DBHelper.get(this).sql("SELECT COUNT(*) FROM z_3subjects rel");
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            if (count > 0) {
                hasCategoriesFlag = 1;
            } else {
                hasCategoriesFlag = -1;
            }
            cursor.close();
        }

        String ret;
        // With categories, subjects are joined to categories through the relation table, and
        // DISTINCT folds subjects that belong to several categories. Both variants end in a WHERE
        // clause, so conditions can always be appended with AND.
        if (hasCategoriesFlag == 1) {
            ret = " SELECT DISTINCT s.z_pk " +
                    " FROM zNLSubject s, zNLCategory c, z_3subjects rel " +
                    " WHERE rel.z_8subjects = s.z_pk " +
                    " AND   rel.z_3categories1 =  c.z_pk ";
        } else {
            // schnelle und simple Version,
            // die verwendet wird, wenn Kategorien gar nicht existieren
            ret = " SELECT DISTINCT s.z_pk " +
                    " FROM zNLSubject s" +
                    " WHERE 1=1 ";
        }
        return ret;
    }

    /**
     * The filter fragment writes its state into a Bundle, which is handed to the list fragment.
     * The same Bundle is marshalled through a Parcel into the cache file "filterstate", the layout
     * restoreFilterState reads back.
     */
    private void saveFilterState() {
        Bundle state = new Bundle();
        filter.onSaveInstanceState(state);
        if (itemsListFragment != null) {
            itemsListFragment.setSavedFilterState(state);
        }
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(new File(getCacheDir(), "filterstate"));
            Parcel pc = Parcel.obtain();
            state.writeToParcel(pc, 0);
            out.write(pc.marshall());
            pc.recycle();
            out.flush();
        } catch (IOException e) {
            Log.e(null, null, e);
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                Log.e(null, null, e);
            }
        }
    }

    /**
     * Reverses saveFilterState: it reads the file into a buffer sized from its length, unmarshalls
     * it into a Parcel, reads the Bundle and lets the filter fragment initialise from it. It
     * returns early when no file exists.
     */
    private void restoreFilterState() {
        InputStream in = null;
        try {
            File file = new File(getCacheDir(), "filterstate");
            if (!file.exists()) return;

            byte[] buf = new byte[(int) file.length()];
            in = new BufferedInputStream(new FileInputStream(file));
            in.read(buf);


            Parcel pc = Parcel.obtain();
            pc.unmarshall(buf, 0, buf.length);
            Bundle ret = pc.readBundle();
            pc.recycle();
            filter.initFromBundle(ret);
        } catch (IOException e) {
            Log.e(null, null, e);
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                Log.e(null, null, e);
            }
        }
    }

    /**
     * Clears every sub-fragment's selection, removes the filter from both targets and deletes the
     * cache file, so a later restore finds nothing.
     */
    private void resetFilter() {
        List<Fragment> fragments = filter.getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof FilterSubFragment) {
                ((FilterSubFragment) fragment).resetFilter();
            }
        }

        if (itemsListFragment != null) {
            itemsListFragment.filter(null);
        }
        if (mapFragment != null) {
            mapFragment.filter(null);
        }

        File file = new File(getCacheDir(), "filterstate");
        if (file.exists()) {
            file.delete();
        }
    }
}
