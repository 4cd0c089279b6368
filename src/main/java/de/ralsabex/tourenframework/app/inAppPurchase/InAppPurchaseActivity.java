/*
 * Serves as the base activity for screens that use Google Play in-app billing through the
 * IInAppBillingService binder. It binds the service in onResume and unbinds it in onPause, so
 * mService is set only while the activity is in the foreground and the connection is up.
 * Product-detail and purchase queries run on AsyncTasks, and their result bundles come back on the
 * UI thread through inAppResponseReceived. That method fills prices and purchasedIDs and then
 * calls the empty hooks that subclasses override. A purchase starts in buy and ends in
 * onActivityResult, which share currentSKU and the 1001 request code.
 */
package de.ralsabex.tourenframework.app.inAppPurchase;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import de.ralsabex.tourenframework.app.BaseActivity;
import de.ralsabex.tourenframework.app.helpers.LayoutUtils;
import de.ralsabex.tourenframework.app.helpers.SharedPrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class InAppPurchaseActivity extends BaseActivity {
    /**
     * Null until the service connects, and reset to null when it disconnects. Every billing call
     * depends on it.
     */
    IInAppBillingService mService;
    private static final String TAG = "InAppPurchase";
    public static final String RESPONSE_CODE_KEY = "RESPONSE_CODE";
    public static final String ITEM_ID_LIST_KEY = "ITEM_ID_LIST";
    public static final String INAPP_DATA_SIGNATURE_KEY = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_DATA_KEY = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DETAILS_LIST_KEY = "DETAILS_LIST";
    public static final String PURCHASED_ITEMS_LIST_KEY = "INAPP_PURCHASE_ITEM_LIST";
    public List<String> purchasedIDs;
    /**
     * The SKU of a purchase flow in progress. It is read when the result reports the item as
     * already owned, and cleared after every activity result.
     */
    private String currentSKU;
    /**
     * Maps product ID to the price string that the details query returns. New answers overwrite
     * old entries but never remove them.
     */
    public Map<String, String> prices = new HashMap<String, String>();

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            // Lets subclasses start queries only once the binder is ready.
            InAppPurchaseActivity.this.onServiceConnected();
        }
    };

    protected void onServiceConnected() {
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mServiceConn != null) {
            unbindService(mServiceConn);
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binds to the Play Store billing service by its action and package name. BIND_AUTO_CREATE
        // starts the service if it is not already running.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    protected void querySKUDetails(String... skus) {

        ArrayList<String> skusAsList = new ArrayList<String>();
        querySKUsDetails(skusAsList);
    }

    /**
     * Querying in appPurchase-Details from Google Service
     */
    protected void querySKUsDetails(ArrayList<String> skuList) {
        if (skuList.size() > 20) {
            ArrayList<String> tmp = new ArrayList<String>();
            for (int i = 0; i < skuList.size(); ++i) {
                tmp.add(skuList.get(i));
                if (i % 19 == 0) {
                    doQuerySKUDetails(tmp);
                    tmp = new ArrayList<String>();
                }
            }
            if (tmp.size() > 0) {
                doQuerySKUDetails(tmp);
            }
        } else {
            doQuerySKUDetails(skuList);
        }

    }

    private void doQuerySKUDetails(final ArrayList<String> skuList) {
        final Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(ITEM_ID_LIST_KEY, skuList);

        new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(Void... params) {
                Bundle skuDetails = null;
                try {
                    String packName = getPackageName();
                    // Uses billing API version 3 and the "inapp" product type.
                    skuDetails = mService.getSkuDetails(3,
                            packName, "inapp", querySkus);
                } catch (RemoteException e) {
                    Log.e(TAG, "error while trying to query skus: " + skuList, e);
                }
                return skuDetails;
            }

            @Override
            protected void onPostExecute(Bundle response) {
                // Runs on the UI thread. A RemoteException leaves the response null, which
                // inAppResponseReceived ignores.
                inAppResponseReceived(response);

            }
        }.execute();
    }

    protected void getPurchases() {
        new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(Void... params) {
                Bundle skuDetails = null;
                try {
                    // Passes "purchasesRequest" as the continuation token argument.
                    skuDetails = mService.getPurchases(3, getPackageName(), "inapp", "purchasesRequest");
                } catch (RemoteException e) {
                    Log.e(TAG, "error while trying to query purchases", e);
                }
                return skuDetails;
            }
            @Override
            protected void onPostExecute(Bundle response) {
                inAppResponseReceived(response);
            }
        }.execute();
    }

    /**
     * One handler serves both queries. It looks for both the details list and the purchased-item
     * list, and it acts on whichever one the bundle holds.
     */
    protected void inAppResponseReceived(Bundle response) {
        if (response != null) {
            int responseCode = response.getInt(RESPONSE_CODE_KEY);
            // A response code other than 0 is only logged, and no hook is called.
            if (responseCode == 0) {

                ArrayList<String> detailsList = response.getStringArrayList(INAPP_DETAILS_LIST_KEY);
                ArrayList<String> purchasedItems = response.getStringArrayList(PURCHASED_ITEMS_LIST_KEY);
                if (purchasedItems != null) {
                    // Replaces the earlier list completely and saves it to shared preferences
                    // under the same key, before subclasses are told.
                    purchasedIDs = new LinkedList<String>();
                    for (String sku : purchasedItems) {
                        purchasedIDs.add(sku);
                    }
                    SharedPrefsHelper.put(PURCHASED_ITEMS_LIST_KEY, purchasedIDs, InAppPurchaseActivity.this);
                    onDidReceivePurchases();
                }
                if (detailsList != null) {
                    for (String thisResponse : detailsList) {
                        try {
                            JSONObject object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");
                            String price = object.getString("price");

                            prices.put(sku, price);
                        } catch (JSONException jse) {
                            // A detail entry that fails to parse is skipped, and the other entries
                            // are still stored.
                            Log.e(TAG, "error while parsing response: " + response, jse);
                        }
                    }
                    onDidReceiveDetails();
                }
            } else {
                Log.e(TAG, "inApp Query failed with code: " + responseCode);
            }
        }
    }

    protected void onDidReceivePurchases() {
    }

    protected void onDidReceiveDetails() {
    }

    protected void onDidPurchaseItem(String sku) {
    }

    /**
     * The SKU is also passed as the developer payload. Code 7 (already owned) is treated the same
     * as a finished purchase. Code 1 does nothing. Any other code shows an error dialog. Every
     * exception is caught and logged, including one from a service that is not yet bound, and in
     * that case no hook is called.
     */
    public void buy(final String sku) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                    sku, "inapp", sku);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            switch (buyIntentBundle.getInt(RESPONSE_CODE_KEY)) {
                case 7://item is owned
                    this.onDidPurchaseItem(sku);
                    break;
                case 1://user canceled
                    break;
                case 0://ok
                    currentSKU = sku;
                    // Request code 1001 is the one onActivityResult checks to recognise this
                    // purchase flow.
                    this.startIntentSenderForResult(
                            pendingIntent.getIntentSender(), 1001,
                            new Intent(), 0, 0, 0);
                    break;
                default:
                    LayoutUtils.showDialog(this, "Das Paket konnte nicht gekauft werden. Bitte versuchen Sie es später noch einmal.");
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to send buy intent", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            // A missing response code reads as 0. Code 7 uses the remembered currentSKU. Otherwise
            // the product ID is taken from the returned purchase JSON, and only when the result is
            // RESULT_OK.
            int responseCode = data.getIntExtra(RESPONSE_CODE_KEY, 0);
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA_KEY);
            if (responseCode == 7) {
                if (currentSKU != null) {
                    this.onDidPurchaseItem(currentSKU);
                }
            } else {
                if (resultCode == RESULT_OK) {
                    try {
                        JSONObject object = new JSONObject(purchaseData);
                        String sku = object.getString("productId");
                        this.onDidPurchaseItem(sku);

                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse purchase data", e);
                    }
                }
            }
        }
        // Cleared for every request code, so a stale SKU is never carried into a later purchase.
        currentSKU = null;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
