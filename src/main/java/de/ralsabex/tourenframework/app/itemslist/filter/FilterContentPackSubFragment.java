/*
 * Shows a button that opens a multi-choice dialog of content packs and turns the picks into an SQL
 * IN condition for the list query. The first click loads the pack names and primary keys on a
 * background task, then opens the dialog; later clicks reuse the loaded arrays. The arrays
 * checked, items and pks are parallel, so index i in each refers to the same pack. State is
 * written to a Bundle and read back through initFromBundle, which also runs when the host passes a
 * parent bundle. The forGeoLocations switch drops the enabled-pack filter from the choice query
 * and makes the condition match pack names instead of keys.
 */
package de.ralsabex.tourenframework.app.itemslist.filter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.contentpacks.VarioHelper;
import de.ralsabex.tourenframework.app.helpers.ValueFormatter;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class FilterContentPackSubFragment extends FilterSubFragment {

	/**
	 * checked[i] marks whether items[i] and pks[i] are selected; null means nothing was chosen yet
	 * or the filter was reset, and sqlConditions then returns no condition.
	 */
	private boolean checked[];
	private String[] items;
	private String title = "Inhaltspakete";
	private boolean forGeoLocations = false;
	private View view;
	/**
	 * Holds the z_pk of each pack, in the same order as items.
	 */
	private String[] pks;

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			 outState.putBooleanArray("checked", checked);
			 outState.putStringArray("items", items);
			 outState.putString("title", title);
			 outState.putStringArray("pks", pks);
			 outState.putBoolean("forGeoLocations", forGeoLocations);
		}
	}

	@Override
	public void onViewStateRestored(final Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		this.initFromBundle(savedInstanceState);
	}

	@Override
	public void initFromBundle(final Bundle savedInstanceState) {
		Bundle bundle = savedInstanceState;
		if (bundle != null) {
			// Accepts either this fragment's own state or a parent bundle in which
			// FilterFragmentBase nested it under key().
			if (bundle.containsKey(this.key()))
				bundle = savedInstanceState.getBundle(this.key());
			if (bundle != null) {
				checked = bundle.getBooleanArray("checked");
				items = bundle.getStringArray("items");
				title = bundle.getString("title");
                pks = bundle.getStringArray("pks");
				forGeoLocations = bundle.getBoolean("forGeoLocations");
				// The host may call this before onCreateView, when there is no view whose button
				// could be updated.
				if(view != null)
					updateButton();
			}
		}
	}

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.filter_button_fragment, container, false);

        assert view != null;

        if (savedInstanceState != null)
            initFromBundle(savedInstanceState);

        final Button button = (Button) view.findViewById(R.id.filterButton);
        TextView label = (TextView) view.findViewById(R.id.label);
        label.setText(title);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null items means the choices are not loaded yet; the button is disabled and
                // the progress bar shown so a second click cannot start another load while the
                // query runs off the main thread.
                if (items == null) {
                    button.setEnabled(false);
                    view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(final Void... params) {
                            setupPopupChoices();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(final Void aVoid) {
                            // A fragment left meanwhile has no activity to show the dialog in.
                            if (getActivity() != null) showPopup();
                            button.setEnabled(true);
                            view.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                            updateButton();
                        }
                    }.execute();
                }
                else
                    showPopup();
            }
        });

        updateButton();

        return view;
    }

	private void setupPopupChoices() {
		String where = "";
		if (!forGeoLocations) {
			// The clause is seeded with "0=1" so every term can start with OR; with no enabled
			// SKUs the clause stays WHERE ( 0=1 ) and no pack is offered. For SKUs a and b it
			// becomes WHERE ( 0=1 OR c.zInAppID LIKE '%.a' OR c.zInAppID LIKE '%.b' ).
			StringBuilder buf = new StringBuilder(" WHERE ( 0=1 ");
			Collection<String> allEnabled = VarioHelper.allEnabledSKUs(getActivity());
			for (String s : allEnabled) {
				s = VarioHelper.truncateID(s);
				buf.append("OR c.zInAppID LIKE '%." + s + "' ");
			}
			buf.append(" ) ");
			where = buf.toString();
		}

		String sql = " SELECT c.zLocalizedName, c.z_pk "
		+ " FROM znlcontentpack c "
		+ where
	    + " ORDER BY c.zLocalizedName COLLATE LOCALIZED ";
		Cursor c = DBHelper.get(getActivity()).sql(sql);

		ArrayList<String> tmpItems = new ArrayList<String>();
        ArrayList<String> tmpPKs = new ArrayList<String>();
		while (c.moveToNext()) {
			String displayName = c.getString(0);
			// A row with a null or empty name is skipped together with its key, which keeps items
			// and pks aligned.
			if (displayName != null && displayName.length() > 0) {
                tmpItems.add(displayName);
                tmpPKs.add(c.getString(1));
            }
		}
		c.close();

		assert items.length == pks.length;
		items = tmpItems.toArray(new String[tmpItems.size()]);
        pks = tmpPKs.toArray(new String[tmpPKs.size()]);
	}

	private void showPopup() {
		// Created lazily with one false entry per item; the dialog writes its ticks straight into
		// this array.
		if (checked == null)
			checked = new boolean[items.length];
		new AlertDialog.Builder(getActivity()).setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
				checked[which] = isChecked;
			}
		}).setTitle(title)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				updateButton();
			}
		}).create().show();
	}

	private void updateButton() {
		Button but = (Button) view.findViewById(R.id.filterButton);
		if (but != null) {
			// A null selection shows grey "Keine Auswahl". Otherwise the checked names are joined
			// with "; " in white, e.g. checked {true,false,true} over {A,B,C} gives "A; C". If
			// none are checked, the text falls back to "Keine Auswahl".
			if (checked == null) {
				but.setText("Keine Auswahl");
				but.setTextColor(0xffbbbbbb);
			}
			else {
				but.setTextColor(Color.WHITE);
				StringBuilder buf = new StringBuilder();
				for (int i = 0; i < checked.length; i++) {
					if (checked[i]) {
						if (buf.length() > 0)
							buf.append("; ");
						buf.append(items[i]);
					}
				}
				if (buf.length() == 0)
					but.setText("Keine Auswahl");
				else
					but.setText(buf.toString());
			}
		}
	}

	@Override
	public String key() {
		return "contentPackFilter";
	}

    @Override
	public void resetFilter() {
		// Only the selection is cleared: the loaded items stay, and the button text is not
		// refreshed here.
		checked = null;
	}

	@Override
	public String sqlConditions() {
		if (checked == null)
			return null;
		boolean hasSelected = false;
        List<String> selectedContentPacks = new LinkedList<String>();
		for (int i = 0; i < checked.length; i++) {
			if (checked[i]) {
				hasSelected = true;
                // In geo mode, each selected pk costs one query that fetches its name, because the
                // condition matches zContentPackLocalizedName; a pk with no row adds nothing.
                if(forGeoLocations) {
                    final Cursor c = DBHelper.get(getActivity()).sql("SELECT zLocalizedName from zNLContentPack WHERE z_pk = ?", pks[i]);
                    c.moveToFirst();
                    if(!c.isAfterLast())
                        selectedContentPacks.add(c.getString(0));
                    c.close();
                } else
                    selectedContentPacks.add(pks[i]);

			}
		}
		// Returns null when nothing is checked, so no condition is added. For example, with pks 3
		// and 7 selected it returns "zContentPack IN " followed by ValueFormatter's rendering of
		// the list.
		return hasSelected ? forGeoLocations ? "zContentPackLocalizedName IN " + ValueFormatter.collectionToSQLArg(selectedContentPacks) : "zContentPack IN " + ValueFormatter.collectionToSQLArg(selectedContentPacks) : null;
	}

    /**
     * Returns this for chaining. It must run before the choices load, because setupPopupChoices
     * reads the flag.
     */
    public FilterSubFragment forGeoLocations() {
        forGeoLocations = true;
        return this;
    }
}
