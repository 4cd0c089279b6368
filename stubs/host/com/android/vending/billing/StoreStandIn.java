// Stand-in for the Play store's billing service on a device. Answers as for a user who has paid
// for nothing: no prices and nothing owned until a test sets them. A buy of what is not owned gives
// a PendingIntent that completes nothing by itself; completePurchase gives the result Intent a
// finished purchase would bring back to onActivityResult.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class StoreStandIn extends IInAppBillingService.Stub {

	private final Map<String, String> prices = new HashMap<String, String>();
	private final Set<String> owned = new LinkedHashSet<String>();

	public void setPrice(String sku, String price) {
		prices.put(sku, price);
	}

	public void setOwned(String sku) {
		owned.add(sku);
	}

	/**
	 * The user paid for sku: it is owned from now on.
	 */
	public Intent completePurchase(String sku) {
		setOwned(sku);
		return new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":" + JSONObject.quote(sku)
						+ ",\"purchaseState\":0,\"purchaseToken\":" + JSONObject.quote("token-" + sku) + "}")
				.putExtra("INAPP_DATA_SIGNATURE", "");
	}

	/**
	 * Details only of the asked items that have a price.
	 */
	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(sku))
				details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"price\":" + JSONObject.quote(prices.get(sku)) + "}");
		}
		Bundle ret = new Bundle();
		ret.putInt("RESPONSE_CODE", 0);
		ret.putStringArrayList("DETAILS_LIST", details);
		return ret;
	}

	/**
	 * 7 (already owned) for an owned item, else 0 (OK) with the store's purchase screen to start.
	 */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle ret = new Bundle();
		if (owned.contains(sku)) {
			ret.putInt("RESPONSE_CODE", 7);
		} else {
			ret.putInt("RESPONSE_CODE", 0);
			ret.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), 0));
		}
		return ret;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle ret = new Bundle();
		ret.putInt("RESPONSE_CODE", 0);
		// Only the SKU list: the Play store's answer also holds INAPP_PURCHASE_DATA_LIST and
		// INAPP_DATA_SIGNATURE_LIST, which are null here.
		ret.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
		return ret;
	}
}
