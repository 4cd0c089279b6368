/*
 * Shows the content packs in a list and sends each tap either to the buy flow or to the handling
 * for packs already owned. Each refresh builds a ContentpacksAdapter on a background thread. Back
 * on the main thread it fills the list, wires clicks, preselects the pack named by the intent's
 * "contentPackPK" extra and hides the progress bar. The purchase callbacks below refresh the list,
 * and some of them first reread the enabled SKUs from VarioHelper.
 */
package de.ralsabex.tourenframework.app.contentpacks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.helpers.BaseFragment;
import de.ralsabex.tourenframework.app.helpers.LayoutUtils;

import java.util.Collection;

public class ContentpacksFragment extends BaseFragment {

	/**
	 * Set in onCreateView; updateListView and updateNoContentWarning find their widgets through
	 * it, so onCreateView must run before either of them.
	 */
	private View view;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.datapacks_fragment, null);
		updateListView();
		return view;
	}
	
	public void updateListView() {
		final Context ctx = getActivity();
		if (ctx != null) {
			view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			new AsyncTask<Context, Void, ContentpacksAdapter>() {
				@Override
				protected ContentpacksAdapter doInBackground(Context... contexts) {
					// Yields null only when no context was passed; execute(ctx) below always
					// passes one.
					return contexts == null || contexts.length == 0 ? null 
						: new ContentpacksAdapter(contexts[0]); 
				}
				@Override
				protected void onPostExecute(ContentpacksAdapter contentpacksAdapter) {
					// The fragment may have been detached while the adapter was built; then the
					// result is dropped and the progress bar stays visible.
					if (getActivity() != null) {
						if (contentpacksAdapter == null) {
							LayoutUtils.showDialog(getActivity(), 
									"Die Inhaltspaket-Informationen können nicht geladen werden.\n"
									+ "Bitte überprüfen Sie Ihre Internetverbindung, "
									+ "oder versuchen Sie es später noch einmal.");
						} else {
							final ListView l = (ListView) view.findViewById(R.id.listView);
							LayoutUtils.setAdapterAndRestoreScrollPosition(l, contentpacksAdapter);
							
							l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
								        View view, int position, long id) {
									ContentpacksFragment.this.onClick(l, view, position);
								}
							});


                            // Long.parseLong runs for each item, so a non-numeric extra throws.
                            // Example: extra "12", with z_pk 12 at index 2, scrolls to row 2,
                            // selects it and stores 2 as selectedPosition; the loop stops at the
                            // first match.
                            String cppk = getActivity().getIntent().getStringExtra("contentPackPK");
                            if (cppk != null) {


                                for (int i = 0; i < contentpacksAdapter.getCount(); i++) {
                                    final ContentPack cp = contentpacksAdapter.getItem(i);
                                    if (cp != null && cp.z_pk == Long.parseLong(cppk)) {
                                        l.smoothScrollToPosition(i);
                                        l.setSelection(i);
                                        contentpacksAdapter.selectedPosition = i;
                                        break;
                                    }
                                }

                            }

						}
						
						// Runs after success and failure alike, so the progress bar is hidden
						// either way; after a failure the warning depends on whatever adapter the
						// list already had.
						updateNoContentWarning();
					}
				}
				
			}.execute(ctx);
		}
	}

	private void updateNoContentWarning() {
		view.findViewById(R.id.progressBar).setVisibility(View.GONE);
		ListView l = (ListView) view.findViewById(R.id.listView);
		if (l.getAdapter() == null || l.getAdapter().getCount() == 0) {
			view.findViewById(R.id.tvNoDatapacksWarning).setVisibility(View.VISIBLE);			
		} else {
			view.findViewById(R.id.tvNoDatapacksWarning).setVisibility(View.GONE);
		}
	}

	private void onClick(ListView listView, View view, int position) {
		ContentpacksAdapter dad = (ContentpacksAdapter)listView.getAdapter();
		final ContentPack selection = dad.getItem(position);

		// enabledSKUs stays null until onDidReceivePurchases or onDidPurchaseItem has run, so
		// until then every tap goes to buy, which needs the host to be a ContentpacksActivity.
		if (enabledSKUs != null && enabledSKUs.contains(selection.inAppID)) {
			// already purchased
			onDidPurchaseItem(selection.inAppID);
		} else {
			ContentpacksActivity ac = (ContentpacksActivity) getActivity();
			ac.buy(selection.inAppID);
		}
	}

	private Collection<String> enabledSKUs;
	
	void onDidReceivePurchases() {
		enabledSKUs = VarioHelper.allEnabledSKUs(getActivity());
		updateListView();
	}

	void onDidReceiveDetails() {
		updateListView();
	}

	void onDidPurchaseItem(String sku) {
		enabledSKUs = VarioHelper.allEnabledSKUs(getActivity());
		// The set was just reread, so a SKU missing from it is added to this in-memory copy only;
		// a SKU already enabled, as on taps of owned packs, leads to the GPX download offer
		// instead.
		if (!enabledSKUs.contains(sku)) {
			enabledSKUs.add(sku);
		} else {
			askToDownloadGPXForPack(sku);
		}
		updateListView();
	}

	private void askToDownloadGPXForPack(final String sku) {
		LayoutUtils.askYesNo(getActivity(), "Möchten Sie die GPX-Daten dieses Pakets herunterladen?", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				GPXExporter.exportGPX(getActivity(), sku);
			}
		});
	}

}
