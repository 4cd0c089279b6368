/*
 * Loads a club page into a hidden WebView, reads a hashed membership year back from that page
 * through a JavaScript bridge, and unlocks the matching data bundle. processWebViewForMonGourmet
 * starts the load. onPageFinished then passes the page's 'verhash' text to
 * getStringFromJavascript. That method matches the text against hashed years and, on a match,
 * calls unlockMembershipForYear and records the year. The year choices live in shared preferences,
 * which the static helpers read to pick the button title and decide whether to hide the button.
 */
package de.ralsabex.tourenframework.app.__impl__.monGourmetHelper;

import android.content.Context;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.ralsabex.tourenframework.app.datapacks.DataBundle;
import de.ralsabex.tourenframework.app.datapacks.DataManager;
import de.ralsabex.tourenframework.app.helpers.LayoutUtils;
import de.ralsabex.tourenframework.app.helpers.SharedPrefsHelper;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;

public class MonGourmetHelper {
    /**
     * Holds the application context weakly, so get() may return null once it is collected.
     */
    private WeakReference<Context> ctx;

    public MonGourmetHelper(Context ctx) {
        this.ctx = new WeakReference<>(ctx.getApplicationContext());
    }

    private boolean isBookOrder = false;

    public void processWebViewForMonGourmet(WebView wvHiddenForMonGourmet) {
        WebSettings webSettings = wvHiddenForMonGourmet.getSettings();
        webSettings.setJavaScriptEnabled(true);

        int bookOrderYear = SharedPrefsHelper.getInt("showGetBookButtonForYear", ctx.get(), -1);
        // A stored year above 2000 opens the year-specific landing page; the default of -1 falls
        // through to the welcome page.
        if (bookOrderYear > 2000) {
            this.isBookOrder = true;
            wvHiddenForMonGourmet.loadUrl("https://dining-club.example/landingpage.html?client=app&jahr=" + bookOrderYear);
        } else {
            wvHiddenForMonGourmet.loadUrl("https://dining-club.example/welcome?client=app");
        }

        // The name "WebViewActivity" must match the object the injected script calls in
        // onPageFinished.
        wvHiddenForMonGourmet.addJavascriptInterface(this, "WebViewActivity");
        wvHiddenForMonGourmet.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                handler.proceed("club", "PASSWORD_PLACEHOLDER");
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                // hand the page's 'verhash' element content back to getStringFromJavascript
                webView.loadUrl("javascript:val = document.getElementById('verhash') ? document.getElementById('verhash').innerHTML : ''; WebViewActivity.getStringFromJavascript(val);");
            }
        });
    }

    @JavascriptInterface
    public void getStringFromJavascript(String verHash) {
        // A missing element reaches this method as an empty string, so nothing is stored or
        // unlocked.
        if (verHash != null && verHash.length() > 0) {
            // the page reports the MD5 hex digest of the unlocked membership year
            for (int i = 2013; i < 2030; i++) {
                try {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    md.update(String.valueOf(i).getBytes());

                    byte[] messageDigest = md.digest();

                    StringBuilder hexString = new StringBuilder();
                    for (byte b : messageDigest) {
                        // Masking with 0xFF turns the signed byte into 0..255, so byte -1 becomes
                        // "ff", and byte 10 becomes "a" and is padded to "0a". The result is
                        // lowercase hex.
                        String h = Integer.toHexString(0xFF & b);
                        if (h.length() == 1) {
                            h = "0" + h;
                        }

                        hexString.append(h);
                    }

                    String hashForYear = hexString.toString();

                    // The comparison is case-sensitive, so an uppercase digest from the page never
                    // matches.
                    if (verHash.equals(hashForYear)) {
                        // The hide flag is written before the unlock, so it is kept even if
                        // unlockMembershipForYear returns early or throws.
                        SharedPrefsHelper.put("hideMGButton", i, this.ctx.get());
                        unlockMembershipForYear(i);
                        loginWasSuccessfulForYear(i);
                        return; // found correct year
                    }
                } catch (NoSuchAlgorithmException e) {
                    Log.e(null, "NoSuchAlgorithmException: MD5", e);
                    // Returns because a missing MD5 algorithm would fail the same way in every
                    // later iteration.
                    return;
                }
            }
        }
    }

    private void loginWasSuccessfulForYear(int year) {
        SharedPrefsHelper.put("mgLoginSuccessfulForYear", year, this.ctx.get());
    }

    public void unlockMembershipForYear(int year) {
        // Rejects years before 2000 with an exception, and a collected context with a
        // NullPointerException.
        if (year < 2000) {throw new IllegalStateException("invalid MonGourmet membership year: " + year);}
        Context ctx = this.ctx.get();
        if (ctx == null) {throw new NullPointerException();}
        DataManager dm = new DataManager(ctx);
        List<DataBundle> bundles = dm.getCurrentDataBundles();
        // With no bundles, a dialog is shown and lastMGMembershipYear stays unchanged.
        if (bundles == null || bundles.isEmpty()) {
            LayoutUtils.showDialog(ctx, "Es gab leider ein Problem beim Laden der Inhalte. Bitte versuchen Sie es später noch einmal, Sie können sich dann mit Ihren MonGourmet Login-Daten aus der Bestätigungsmail anmelden.");
            return;
        }
        // Only unlocks equal or newer years. If 2020 is stored, 2019 is logged and ignored, while
        // 2020 or 2021 go ahead.
        if (lastMGMembershipYear(ctx) > year) {
            Log.e(null, "attempted to unlock older mgmembership year " + year + " when " + lastMGMembershipYear(ctx) + " was already unlocked");
            return;
        }
        // The first bundle whose monGourmetYear equals the year becomes current; if none matches,
        // nothing is stored.
        for (DataBundle dbl : bundles) {
            if (dbl.monGourmetYear == year) {
                SharedPrefsHelper.put("lastMGMembershipYear", year, ctx);
                dm.setCurrentDataBundleName(dbl.name);
                return;
            }
        }
    }

    public static CharSequence buttonTitle(Context ctx) {
        int lastMgYear = lastMGMembershipYear(ctx);

        // The differing defaults matter when nothing is stored: -2 >= -1 is false, so the title is
        // "MonGourmet". With a book year of 2021 and a last year of 2020, the title becomes
        // "Printausgabe anfordern".
        int mgOrderButtonForYear = SharedPrefsHelper.getInt("showGetBookButtonForYear", ctx, -2);

        if (mgOrderButtonForYear >= lastMgYear) {
            return "Printausgabe anfordern";
        } else {
            return  "MonGourmet";
        }
    }

    public static boolean hideMGButton(Context ctx) {
        int year = SharedPrefsHelper.getInt("hideMGButton", ctx, -1);
        // Any positive year stored by a successful hash match hides the button.
        return (year > 0);
    }

    public static int lastMGMembershipYear(Context ctx) {
        // Returns -1 when no year was ever unlocked.
        return SharedPrefsHelper.getInt("lastMGMembershipYear", ctx, -1);
    }

    public static void didPurchaseSKU(String sku, Context ctx) {
        DataManager dm = new DataManager(ctx);
        DataBundle dbl = dm.dataBundleForID(sku);
        // Looks up the bundle by SKU and compares its MonGourmet year with the last unlocked year.
        if (dbl != null && dbl.monGourmetYear > 0 && dbl.monGourmetYear > lastMGMembershipYear(ctx)) {
        }
    }
}
