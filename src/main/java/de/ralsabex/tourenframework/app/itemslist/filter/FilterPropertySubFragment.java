/*
 * Shows a button that opens a multi-choice dialog of distinct subject values and turns the picks
 * into an OR of equality tests on one column. The title, the column name and the extra WHERE text
 * come from init before the fragment is added, or from restored state. The choices are loaded on
 * the first click with a background task, the same way as in the content-pack filter. checked and
 * items are parallel arrays, and both are saved with the configuration.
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
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;

import java.util.ArrayList;

public class FilterPropertySubFragment extends FilterSubFragment {

	private boolean checked[];
	private String[] items;
	private String title;
	private String propertySQLName;
	private View view;
	/**
	 * Default keeps the WHERE clause valid when init is never called.
	 */
	String additionalConditions = " 1 = 1 ";

	/**
	 * Android re-creates fragments through this public no-argument constructor; the configuration
	 * then comes from init or from restored state.
	 */
	public FilterPropertySubFragment() {
	}

	/**
	 * Returns this so the call can be chained where the fragment is created.
	 */
	public FilterPropertySubFragment init(String title, String propertySQLName, String additionalConditions) {
		this.title = title;
		this.propertySQLName = propertySQLName;
		this.additionalConditions = additionalConditions;
        return this;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			 outState.putBooleanArray("checked", checked);
			 outState.putStringArray("items", items);
			 outState.putString("propertySQLName", propertySQLName);
			 outState.putString("title", title);
			 // The configuration is saved as well, because a re-created instance starts from the
			 // empty constructor and would otherwise have no title, column or conditions.
			 outState.putString("additionalConditions", additionalConditions);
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
			// The lookup relies on key(), which depends on propertySQLName, so the column name
			// must already be set for a parent bundle to be found.
			if (bundle.containsKey(this.key()))
				bundle = savedInstanceState.getBundle(this.key());
			if (bundle != null) {
				checked = bundle.getBooleanArray("checked");
				items = bundle.getStringArray("items");
				propertySQLName = bundle.getString("propertySQLName");
				title = bundle.getString("title");
				additionalConditions = bundle.getString("additionalConditions");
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
				// A null items triggers a one-off background load; the button stays disabled until
				// onPostExecute runs.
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
		// The choices are the distinct non-empty ZAdditionalText values that satisfy
		// additionalConditions, in localized order; both "sel != ''" and the Java check below drop
		// empty values.
		String sql = " SELECT DISTINCT s.ZAdditionalText AS sel " +
				" FROM zNLSubject s " +
				" WHERE sel != '' " +
				" AND " + additionalConditions +
				" ORDER BY sel COLLATE LOCALIZED ";
		Cursor c = DBHelper.get(getActivity()).sql(sql);

		ArrayList<String> tmpItems = new ArrayList<String>();
		while (c.moveToNext()) {
			String displayName = c.getString(0);
			if (displayName != null && displayName.length() > 0)
				tmpItems.add(c.getString(0));
		}
		c.close();

		items = tmpItems.toArray(new String[tmpItems.size()]);
	}

	private void showPopup() {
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

	/**
	 * This works like the content-pack button, except that the names are joined with ", ".
	 */
	private void updateButton() {
		Button but = (Button) view.findViewById(R.id.filterButton);
		if (but != null) {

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
							buf.append(", ");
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
		// The column name is part of the key so several property filters in one host each keep
		// their own slot, e.g. "property:zRegion".
		return "property:" + propertySQLName;
	}

	@Override
	public void resetFilter() {
		this.checked = null;
	}

	@Override
	public String sqlConditions() {
            return checked == null ? null : sqlWithOr();
	}

	private String sqlWithOr() {
		// buf starts as "( " (2 characters) and is longer than 5 after the first term, so OR is
		// added only between terms. For example, A and B's checked on column col give "(  s.col ==
		// 'A'  OR  s.col == 'B''s'  ) ".
		StringBuilder buf = new StringBuilder("( ");
		boolean hasSelected = false;
		for (int i = 0; i < checked.length; i++) {
			if (checked[i]) {
				hasSelected = true;
				if (buf.length() > 5)
					buf.append(" OR ");
				// single quotes in the value are doubled for the SQL literal
				buf.append(" s.").append(propertySQLName).append(" == '").append(items[i].replace("'", "''")).append("' ");
			}
		}
		buf.append(" ) ");
		// With no box ticked, the condition is null rather than an empty "( )".
		return hasSelected ? buf.toString() : null;
	}
}
