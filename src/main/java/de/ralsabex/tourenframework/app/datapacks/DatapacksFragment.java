/*
 * Shows the bundle list and handles selection. updateListView rebuilds the adapter in a background
 * task and installs it only if the fragment is still attached. Purchase callbacks from
 * DatapacksActivity reload purchasedIDs and rebuild the list. Tapping a bundle activates it if its
 * ID is in purchasedIDs, and otherwise starts a purchase. A completed purchase records the SKU,
 * may unlock a yearly membership, and makes the bundle current, which can start a download or
 * restart the app. purchasedIDs stays null until a purchase callback arrives, so taps before then
 * always go to buy.
 */
package de.ralsabex.tourenframework.app.datapacks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.__impl__.monGourmetHelper.MonGourmetHelper;
import de.ralsabex.tourenframework.app.helpers.BaseFragment;
import de.ralsabex.tourenframework.app.helpers.LayoutUtils;
import de.ralsabex.tourenframework.app.helpers.SharedPrefsHelper;
import de.ralsabex.tourenframework.app.helpers.ValueFormatter;

import java.util.List;

public class DatapacksFragment extends BaseFragment
{

	private View view;
	private List<String> purchasedIDs;
	private List<DataBundle> allDataBundles;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{

		// With a null parent, the container applies no layout params from the root.
		this.view = inflater.inflate(R.layout.datapacks_fragment, null);
		// Set the contents of the MonGourmet info text view
		((TextView)this.view.findViewById(R.id.tvMGInfo)).
				setText(ValueFormatter.fromHtml("<h5>Info zu MonGourmet</h5>\n"
						+ "<div>Im MonGourmet-Paket sind enthalten:</div>\n"
						+ "<ul>\n<li>Die Printausgabe, die wir Ihnen versandkostenfrei zusenden</li>\n"
						+ "<li>Exlusiver Webzugang zu genussportal.example, den wir Ihnen per Email mitteilen</li>\n"
						+ "<li>Regelmäßiger Aktualisierungsservice der Daten bis zur nächsten Neuausgabe im November</li>\n"
						+ "</ul>"));

		this.updateListView();
		return this.view;

	}

	public void updateListView()
	{
		// Without an activity the fragment is detached, so nothing is refreshed.
		final Context ctx = getActivity();
		if (ctx != null)
		{
			this.view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

			// Run a new Async task to update the list view
			new AsyncTask<Context, Void, DatapacksAdapter>()
			{

				@Override
				protected DatapacksAdapter doInBackground(Context... ctxs)
				{
					DatapacksAdapter adapter = null;
					if (ctxs == null || ctxs.length == 0)
						return null;
					// The list is fetched here for the error check, and DatapacksAdapter's
					// constructor fetches it again, so each refresh makes two index requests.
					allDataBundles = new DataManager(ctxs[0]).getCurrentDataBundles();
					if (allDataBundles != null)
						adapter = new DatapacksAdapter(ctxs[0]);
					return adapter;
				}

				@Override
				protected void onPostExecute(DatapacksAdapter datapacksAdapter)
				{
					// The result is dropped if the fragment lost its activity while the task ran.
					if (DatapacksFragment.this.getActivity() != null)
					{
						if (datapacksAdapter == null)
							LayoutUtils.showDialog(DatapacksFragment.this.getActivity(),
									"Die Datenpaket-Informationen können nicht geladen werden.\n"
											+ "Bitte überprüfen Sie Ihre Internetverbindung, oder versuchen Sie es später noch einmal.");
						else
						{
							// Set the Adapter and give the list an onClickListener
							final ListView l = (ListView)DatapacksFragment.this.view.
									findViewById(R.id.listView);
							l.setAdapter(datapacksAdapter);

							// Show the MonGourmet info if any MonGourmet bundle is listed
							DataManager dm = new DataManager(DatapacksFragment.this.getActivity());
							// The info box is only set to visible here, never hidden, when any
							// listed bundle's ID passes isMonGourmetInAppID.
							for (int i = 0; i < datapacksAdapter.getCount(); ++i)
							{
								DataBundle dbl = datapacksAdapter.getItem(i);
								if (dm.isMonGourmetInAppID(dbl.inAppID))
									DatapacksFragment.this.view.findViewById(R.id.contMGInfo).setVisibility(View.VISIBLE);
							}

							l.setOnItemClickListener(new AdapterView.OnItemClickListener()
							{
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id)
								{
									DatapacksFragment.this.onClick(l, view, position);
								}
							});
						}
						// Runs for both outcomes so the spinner is always removed. After a failed
						// load, any previous adapter stays in place.
						updateNoContentWarning();
					}
				}

			}.execute(ctx);
		}
	}

	private void updateNoContentWarning()
	{
		this.view.findViewById(R.id.progressBar).setVisibility(View.GONE);
		final ListView l = (ListView)view.findViewById(R.id.listView);
		// The warning shows when there is no adapter or the list is empty, e.g. when every bundle
		// is hidden.
		if (l.getAdapter() == null || l.getAdapter().getCount() == 0)
		{
			this.view.findViewById(R.id.tvNoDatapacksWarning).setVisibility(View.VISIBLE);
		}
		else
		{
			this.view.findViewById(R.id.tvNoDatapacksWarning).setVisibility(View.GONE);
		}
	}

	private void onClick(ListView listView, View view, int position)
	{
		DatapacksAdapter dad = (DatapacksAdapter)listView.getAdapter();
		DataBundle selection = dad.getItem(position);

		// Activate it if already purchased, otherwise buy it
		DatapacksActivity dac = (DatapacksActivity)this.getActivity();
		// An already purchased bundle reuses the purchase-completion path to activate it.
		if (this.purchasedIDs != null && this.purchasedIDs.contains(selection.inAppID))
		{
			this.onDidPurchaseItem(selection.inAppID);
		}
		else
		{
			dac.buy(selection.inAppID);
		}
	}

	void onDidReceivePurchases()
	{
		// Reloads the stored purchase list, then rebuilds the list so the buttons reflect it.
		this.purchasedIDs = SharedPrefsHelper.getList("INAPP_PURCHASE_ITEM_LIST", getActivity());
		this.updateListView();
	}

	void onDidReceiveDetails()
	{
		this.updateListView();
	}

	void onDidPurchaseItem(String sku)
	{

		// Update the purchases
		Context ctxt = getActivity();
		// The SKU is added only to this in-memory list, not written back to preferences here.
		purchasedIDs = SharedPrefsHelper.
				getList("INAPP_PURCHASE_ITEM_LIST", ctxt);
		if (!purchasedIDs.contains(sku))
			purchasedIDs.add(sku);
		MonGourmetHelper.didPurchaseSKU(sku, ctxt);
                
		// Find the datapack for the purchased SKU
		DataBundle dbl = new DataManager(ctxt).dataBundleForID(sku);
                
		// Unlocks only when the bundle has a year newer than the last membership year, e.g. 5
		// against 4 unlocks, but 4 against 4 does not.
		if (dbl.monGourmetYear > 0 && dbl.monGourmetYear > MonGourmetHelper.lastMGMembershipYear(ctxt))
		{
			// Unlock the MonGourmet membership for that year
			SharedPrefsHelper.put("showGetBookButtonForYear", dbl.monGourmetYear, ctxt);
			new MonGourmetHelper(ctxt).unlockMembershipForYear(dbl.monGourmetYear);
		}
               
		DataManager man = new DataManager(getActivity());
		// Activation may first download the bundle or restart the main menu, as
		// setCurrentDataBundle decides.
		man.setCurrentDataBundleName(dbl.name);

		// The rebuild picks up the new purchased flag and the current-bundle highlight.
		this.updateListView();
	}
}
