/*
 * Hosts the content pack list fragment and ties it to the in-app purchase flow of its base class.
 * Once the billing service connects, it asks for purchases and, on a background task, for the
 * details of every pack's in-app ID. The base class's callbacks are forwarded to the fragment
 * found under the tag "fragment", and every SKU reported as enabled is unlocked once per activity
 * instance.
 */
package de.ralsabex.tourenframework.app.contentpacks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.helpers.LayoutUtils;
import de.ralsabex.tourenframework.app.inAppPurchase.InAppPurchaseActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ContentpacksActivity extends InAppPurchaseActivity {

	private List<String> contentPacksUnlockedThisSession;

	/**
	 * Always answers false; the arguments are not read.
	 */
	public static boolean isOfflineDataAvailable(Context ctx, String inAppID) {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datapacks_activity);
		// The fragment is added only on a fresh start; after recreation the fragment manager
		// restores it under the same tag the callbacks look up.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.container, new ContentpacksFragment(),"fragment")
					.commit();
		}
		contentPacksUnlockedThisSession = new LinkedList<String>();
	}

	@Override
	public void onServiceConnected() {
		super.onServiceConnected();
		getPurchases();
		final Activity activity = this;
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// A null list from getInAppIDs means the packs could not be read, and the user
				// gets a dialog instead of a details query.
				ArrayList<String> skus = getInAppIDs();
				if (skus == null) {
					LayoutUtils
							.showDialog(
									activity,
									"Die Liste der Datenpakete kann leider nicht abgerufen werden. Bitte überprüfen Sie Ihre Internetverbindung oder versuchen Sie es später noch einmal.");
				} else {
					querySKUsDetails(skus);
				}
				return null;
			}
		};
		task.execute();
	}

	/**
	 * Package-private; passes a null pack list through as null, otherwise collects each pack's
	 * inAppID in list order.
	 */
	ArrayList<String> getInAppIDs() {
		List<ContentPack> cps = VarioHelper.getAllContentPacks(this);
		ArrayList<String> ret;
		if (cps == null) {
			ret = null;
		} else {
			ret = new ArrayList<>();
			for (ContentPack cp : cps) {
				ret.add(cp.inAppID);
			}
		}

		return ret;
	}

	@Override
	protected void onDidReceiveDetails() {
		ContentpacksFragment frag = (ContentpacksFragment)getSupportFragmentManager().findFragmentByTag("fragment");
		if (frag != null) {
			frag.onDidReceiveDetails();
		}
	}

	@Override
	protected void onDidReceivePurchases() {
		
		ContentpacksFragment frag = (ContentpacksFragment)getSupportFragmentManager().findFragmentByTag("fragment");
		if (frag != null) {
			frag.onDidReceivePurchases();
		}
		
		Collection<String> enabled = VarioHelper.allEnabledSKUs(this);
		for (String cpID : enabled) {
			// The session list keeps each SKU from being unlocked again on later purchase
			// refreshes.
			if (contentPacksUnlockedThisSession.contains(cpID) == false) {
				contentPacksUnlockedThisSession.add(cpID);
				VarioHelper.unlockContentPack(this, cpID);
			}
		}
	}

	@Override
	protected void onDidPurchaseItem(String sku) {
		// A purchased SKU is recorded as well, so the next purchase list does not unlock it a
		// second time.
		VarioHelper.unlockContentPack(this, sku);
		contentPacksUnlockedThisSession.add(sku);
		ContentpacksFragment frag = (ContentpacksFragment)getSupportFragmentManager().findFragmentByTag("fragment");
		if (frag != null) {
			frag.onDidPurchaseItem(sku); 
		}
		
	}
}
