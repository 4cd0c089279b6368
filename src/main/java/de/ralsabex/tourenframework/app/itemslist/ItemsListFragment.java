/*
 * Keeps the list's sort column, search term and SQL filter conditions, and turns them into one
 * condition string whenever any of them changes. Intent extras choose which adapter type runs that
 * string: favorites, history, an id list or the full list. The fragment is retained, so these
 * fields survive a configuration change and are applied again in onCreateView. ItemsListActivity
 * and FilterActivity call the public sortBy, search and filter methods, and DetailsActivity
 * reaches this fragment through a static field when a row is clicked.
 */
package de.ralsabex.tourenframework.app.itemslist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.details.DetailsActivity;
import de.ralsabex.tourenframework.app.details.DetailsFragment;
import de.ralsabex.tourenframework.app.map.MapFragment;

import java.util.Collection;

public class ItemsListFragment extends Fragment {

	private ListView listView;
	private ItemsListContentAdapter adapter;
	// search
	private String sortBy = "ZDISTANCEFROMCURRENTLOCATION";
	private String searchTerm = "";
	private String filterConditions = "";
	// filter
	private Bundle savedFilterState;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.items_list_fragment, container, false);
		assert view != null;

		listView = (ListView) view.findViewById(R.id.listView1);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				onClick(parent, itemView, position, id);
			}
		});

		// Builds a first adapter before the empty view is attached. After the stored state has
		// been applied again, a second rebuild below produces the list actually shown.
		rebuildContentAdapter();
		// empty message, shown by the list whenever it has no entries (also after a search without hits)
		String message;
		if (getActivity().getIntent().getBooleanExtra("favorites", false)) {
			message = "Keine Favoriten vorhanden!\n Sie können Favoriten in der Detailansicht mit '+' hinzufügen.";
		} else if (getActivity().getIntent().getBooleanExtra("history", false)) {
			message = "Die Chronik füllt sich automatisch mit den von Ihnen zuletzt angesehenen Einträgen.";
		} else {
			message = "In dieser Ansicht stehen mit den verfügbaren Inhaltspaketen keine Einträge zur Auswahl.\n" + 
					"Sie können über den Einkaufswagen-Button im Hauptmenü zusätzliche Inhaltspakete erwerben.";
		}
		TextView msgView = (TextView) view.findViewById(R.id.noEntries);
		msgView.setText(message);
		listView.setEmptyView(msgView);

		// apply saved search, sort, filter conditions to content
		sortBy_(sortBy);
		search_(searchTerm);
		filter_(filterConditions);
		rebuildContentAdapter();

		setRetainInstance(true);
		return view;
	}

	private boolean isSplitView() {
		DetailsFragment details = (DetailsFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.detailsFragment);
		return details != null;
	}

	/**
	 * Each public setter stores its value and then rebuilds the adapter with a new query. They
	 * always return true.
	 */
	public boolean sortBy(String sqlFieldName) {
		sortBy_(sqlFieldName);
		rebuildContentAdapter();
		return true;
	}

	private boolean sortBy_(String sqlFieldName) {
		sortBy = (sqlFieldName == null ? "" : sqlFieldName).trim();
		return true;
	}

	public boolean search(String searchText) {
		search_(searchText);
		rebuildContentAdapter();
		return true;
	}

	private boolean search_(String searchText) {
		searchTerm = (searchText == null ? "" : searchText).trim();
		return true;
	}

	public boolean filter(String sqlFilterConditions) {
		filter_(sqlFilterConditions);
		rebuildContentAdapter();
		return true;
	}

	/**
	 * Returns whether the trimmed conditions differ from the stored ones. A change also
	 * invalidates the options menu, so the activity redraws the filter icon.
	 */
	private boolean filter_(String sqlFilterConditions) {
		boolean changed = false;
		if (sqlFilterConditions == null) {
			sqlFilterConditions = "";
		}
		if (sqlFilterConditions.trim().equals(filterConditions)) {
			// dont rebuild when already filtered by same filters
			changed = false;
		} else {
			filterConditions = sqlFilterConditions.trim();
			if (getActivity() != null) {
				getActivity().supportInvalidateOptionsMenu();
			}
			changed = true;
		}
		return changed;
	}

	public String getFilterConditions() {
		return filterConditions;
	}

	public String getSearchTerm() {
		return searchTerm;
	}

	public String getSortBy() {
		return sortBy;
	}

	/**
	 * rebuilds the content adapter from the current search, filter and sort settings.
	 * this always requires a new sql query to the db.
	 */
	private void rebuildContentAdapter() {
		try {
			ItemsListContentAdapter oldAdapter = adapter;
			StringBuilder conditions = new StringBuilder();

			// The intent's fixed conditions come first and are wrapped in AND, ahead of the search
			// and filter parts.
			String addCon = getActivity().getIntent().getStringExtra("additionalConditions");
			if (addCon != null) {
				conditions.append(" AND ").append(addCon).append(" ");
			}

			if (searchTerm != null && searchTerm.length() > 0) {
				// Every whitespace-separated word must appear in ZDICT, and single quotes are
				// doubled. "alte brücke" gives AND ZDICT LIKE '%alte%' AND ZDICT LIKE '%brücke%'.
				String[] terms = searchTerm.split("\\s");
				for (String term : terms) {
					conditions.append(" AND ZDICT LIKE " + "'%").append(term.replace("'", "''")).append("%' ");
				}
			}

			if (filterConditions != null && filterConditions.length() > 0) {
				// Appended as is, so filter conditions must start with their own connector such as
				// AND.
				conditions.append(" ").append(filterConditions).append(" ");
			}

			// The order clause must come last and stay lowercase, because ContentAdapterHistory
			// finds " order by " to replace the sort. For any column other than the name, the name
			// is added as a tie-breaker.
			if (sortBy != null && sortBy.length() > 0) {
				if (sortBy.equals("ZSUBJECTNAME")) {
					conditions.append(" order by ").append(sortBy).append(" COLLATE LOCALIZED ");
				} else {
					conditions.append(" order by ").append(sortBy).append(", ZSUBJECTNAME COLLATE LOCALIZED ");
				}
			}

			Intent activityIntent = getActivity().getIntent();
			// The first matching extra decides the adapter: favorites, then history, then
			// subjectZPKs, then subjectZ_PKs, otherwise the full list.
			if (activityIntent.getBooleanExtra("favorites", false)) {
				// favorites view
				adapter = new ContentAdapterFavorites(getActivity().getApplicationContext(), conditions.toString());
			} else if (activityIntent.getBooleanExtra("history", false)) {
				adapter = new ContentAdapterHistory(getActivity().getApplicationContext(), conditions.toString());
			} else if (activityIntent.getStringArrayListExtra("subjectZPKs") != null) {
				// open details among all loaded content
				Collection<String> sids = activityIntent.getStringArrayListExtra("subjectZPKs");
				adapter = new ContentAdapterSpecificSubjectsByZPK(getActivity().getApplicationContext(), conditions.toString(), sids);
			} else if (activityIntent.getStringArrayListExtra("subjectZ_PKs") != null) {
				// open details among all loaded content
				Collection<String> sids = activityIntent.getStringArrayListExtra("subjectZ_PKs");
				adapter = new ContentAdapterSpecificSubjectsByZ_PK(getActivity().getApplicationContext(), conditions.toString(), sids);
			} else {
				// default-items-list view
				adapter = new ItemsListContentAdapter(getActivity().getApplicationContext(), conditions.toString());
			}
			
			listView.setAdapter(adapter);
			// the replaced adapter is no longer shown, and next / prev in details read the current one
			if (oldAdapter != null) {
				// The old cursor is closed only after the new adapter is attached, so the list
				// never points at a closed cursor.
				oldAdapter.getCursor().close();
			}
			if (isSplitView()) {
				// auto open first entry
				listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, listView.getAdapter().getItemId(0));
			}
		} catch (Exception ex) {
			// Any failure is only printed. If the new adapter could not be created, the field
			// still holds the previous one.
			ex.printStackTrace();
		}
	}

	/**
	 * @return the adapter of this items list
	 */
	public ItemsListContentAdapter getAdapter() {
		return adapter;
	}

	/**
	 * shows the clicked subject: in split view in the details fragment (and the map, if selected),
	 * otherwise by starting the details activity with the subject's pk and list position.
	 */
	private void onClick(AdapterView<?> parent, View v, int position, long id) {
		// hold current list and its state
		DetailsActivity.itemsListFragment = this;
		// The hidden textView_pk holds the row's _id, which is Z_PK, so the details and the map
		// receive the primary key.
		CharSequence subjectPK = ((TextView) v.findViewById(R.id.textView_pk)).getText();
		if (isSplitView()) {
			DetailsFragment details = (DetailsFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.detailsFragment);
			RadioGroup radioGroup = (RadioGroup) getActivity().findViewById(R.id.radioGroup);
			radioGroup.setVisibility(View.VISIBLE);
			details.setSubjectID(subjectPK.toString());
			// The map is updated only when the map button is the one checked. Otherwise only the
			// details change.
			if (radioGroup.getCheckedRadioButtonId() == R.id.butMap) {
				MapFragment map = (MapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.mapFragment);
				map.setSubjectPKs(new long[] { Long.parseLong(subjectPK.toString()) });
			}
		} else {
			v.setBackgroundResource(android.R.color.transparent);
			Intent intent = new Intent(getActivity(), DetailsActivity.class);
			intent.putExtra("pk", subjectPK);
			intent.putExtra("hideRelatedButton", getActivity().getIntent().getBooleanExtra("hideRelatedButton", false));
			// Reads the cursor position that the adapter's binder stored as the thumbnail view's
			// tag.
			intent.putExtra("position", Integer.valueOf(v.findViewById(R.id.imageView1).getTag().toString()));
			startActivity(intent);
		}
	}

	public Bundle getSavedFilterState() {
		return savedFilterState;
	}

	public void setSavedFilterState(Bundle savedFilterState) {
		this.savedFilterState = savedFilterState;
	}

	/**
	 * this method checks if the current list is filtered.
	 * @return true if there is an active filter
	 */
	public boolean isFiltered() {
		// Conditions of three characters or fewer count as no filter. The empty string that
		// filter(null) stores gives false.
		return filterConditions != null && filterConditions.length() > 3;
	}

}
