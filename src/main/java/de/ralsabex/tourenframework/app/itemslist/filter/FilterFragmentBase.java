/*
 * Abstract host fragment that inflates the filter layout and adds the subclass's filter
 * sub-fragments to it as children. Children are added only once, and may be seeded with the items
 * list's last saved filter state. On save, each child's state is nested in the outgoing bundle
 * under that child's key(). On restore, each child gets back its own sub-bundle. On detach, the
 * support Fragment's private child manager field is cleared through reflection.
 */
package de.ralsabex.tourenframework.app.itemslist.filter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.helpers.BaseFragment;

import java.lang.reflect.Field;
import java.util.List;

public abstract class FilterFragmentBase extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.filter_fragment, null);
        FilterActivity activity = (FilterActivity) getActivity();

        // The intent must carry a "type" extra, because a missing one makes the equals call below
        // throw.
        Bundle state = null;

        // Except for the "Map" type, the list fragment's last saved filter state seeds newly added
        // sub-fragments.
        if(!activity.getIntent().getStringExtra("type").equals("Map") && FilterActivity.itemsListFragment != null && FilterActivity.itemsListFragment.getSavedFilterState() != null)
            state = FilterActivity.itemsListFragment.getSavedFilterState();

        // Children are added only while the child manager holds none, so a view rebuilt after
        // restore does not add duplicates.
        if (getChildFragmentManager().getFragments() == null || getChildFragmentManager().getFragments().size() == 0) {
            FilterSubFragment subs[] = subFragments();
            if (subs != null) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                for (FilterSubFragment f : subs) {
                    ft.add(R.id.filterLayout, f);
                    // Each child receives the whole saved bundle and picks out its own entry by
                    // key(); a null state leaves the child's defaults.
                    f.initFromBundle(state);
                }
                ft.commit();
            } else {
                Log.e(null, "no fragments added");
            }
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        List<Fragment> fragments = getChildFragmentManager().getFragments();
        // Nests each child's state under its key(). initFromBundle below reads back the same
        // layout. The list is null before any child was added and holds null for removed ones.
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f == null) continue;
                // The cast requires every child to be a FilterSubFragment; any other type throws
                // ClassCastException.
                FilterSubFragment subFragment = (FilterSubFragment) f;
                Bundle subState = new Bundle();
                f.onSaveInstanceState(subState);
                outState.putBundle(subFragment.key(), subState);
            }
        }

    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        initFromBundle(savedInstanceState);
    }

    /**
     * Hands each child the sub-bundle stored under its key(); getBundle yields null for a missing
     * key, and the sub-fragments ignore null.
     */
    public void initFromBundle(final Bundle savedInstanceState) {
        if (savedInstanceState != null && getChildFragmentManager() != null) {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment f : fragments) {
                    if (f == null) continue;
                    FilterSubFragment subFragment = (FilterSubFragment) f;
                    subFragment.initFromBundle(savedInstanceState.getBundle(subFragment.key()));
                }
            }
        }
    }

    /**
     * Subclasses return the filters to add; returning null logs an error and adds none.
     */
    protected abstract FilterSubFragment[] subFragments();

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // The private field is looked up by name on the support Fragment class and set to
            // null. If the field is missing or inaccessible, the exception is rethrown unchecked
            // and onDetach fails.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        }
        catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
