/*
 * Screen for browsing and buying data bundles. It hosts a DatapacksFragment under the tag
 * "fragment". Once the purchase service connects, it loads purchases and the store details for
 * each bundle's in-app ID. Purchase callbacks are forwarded to that fragment, which rebuilds its
 * list.
 */
package de.ralsabex.tourenframework.app.datapacks;

import android.os.AsyncTask;
import android.os.Bundle;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.helpers.LayoutUtils;
import de.ralsabex.tourenframework.app.inAppPurchase.InAppPurchaseActivity;

import java.util.ArrayList;
import java.util.List;

public class DatapacksActivity extends InAppPurchaseActivity
{

	@Override    
	protected void onCreate(Bundle savedInstanceState)
	{        
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datapacks_activity);

		// The fragment is added only on first creation; after recreation, the restored one is
		// found by the same tag.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new DatapacksFragment(), "fragment")
					.commit();
		}
	}

	@Override
	public void onServiceConnected()
	{
		super.onServiceConnected();
		// Get the purchases
		this.getPurchases();
		// Get the Details
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... arg0)
			{
				// Get the relevant in App IDs
				ArrayList<String> skus = getInAppIDs();
				// null means neither the download nor the cache gave a list. An empty list still
				// goes on to query details.
				if (skus == null)
				{
					LayoutUtils.showDialog(DatapacksActivity.this,
							"Die Liste der Datenpakete kann leider nicht abgerufen werden. Bitte überprüfen Sie Ihre Internetverbindung oder versuchen Sie es später noch einmal.");
				}
				else
				{
					// Get Details
					querySKUsDetails(skus);
				}
				return null;
			}
		}.execute();

	}

	/**
	 * One SKU per bundle in list order, hidden bundles included.
	 */
	ArrayList<String> getInAppIDs()
	{
		List<DataBundle> dbls = new DataManager(this).getCurrentDataBundles();
		ArrayList<String> skus = new ArrayList<String>();
		if (dbls == null)
		{
			skus = null;
		}
		else for (DataBundle dbl : dbls)
		{
			skus.add(dbl.inAppID);
		}
		return skus;
	}

	@Override
	protected void onDidReceiveDetails()
	{
		// findFragmentByTag returns null before the fragment is attached, and callbacks arriving
		// then are dropped.
		DatapacksFragment frag = (DatapacksFragment)getSupportFragmentManager().
				findFragmentByTag("fragment");
		if (frag != null)
			frag.onDidReceiveDetails();
	}

	@Override
	protected void onDidReceivePurchases()
	{
		DatapacksFragment frag = (DatapacksFragment)getSupportFragmentManager().
				findFragmentByTag("fragment");
		if (frag != null)
			frag.onDidReceivePurchases();
	}

	@Override
	protected void onDidPurchaseItem(String sku)
	{
		DatapacksFragment frag = (DatapacksFragment)getSupportFragmentManager().
				findFragmentByTag("fragment");
		if (frag != null)
			frag.onDidPurchaseItem(sku);

	}
}
