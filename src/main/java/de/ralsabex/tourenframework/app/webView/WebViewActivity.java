/*
 * Uses one WebView as the whole content and picks the asset or network source by the document's
 * scheme.
 */
package de.ralsabex.tourenframework.app.webView;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.ralsabex.tourenframework.app.BaseActivity;
import de.ralsabex.tourenframework.app.helpers.NetworkHelper;

/**
 * Shows "document": a path in the app's assets, or a web address when the device is online.
 * "defaultHTMLString" is shown instead when offline or when the page fails to load.
 */
public class WebViewActivity extends BaseActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		setContentView(webView);

		String document = getIntent().getStringExtra("document");
		if (document.startsWith("http://") || document.startsWith("https://")) {
			// Only an explicit disconnected state falls back up front. Any other connection state
			// loads the URL and relies on onReceivedError.
			if (NetworkHelper.currentConnection(this) == NetworkHelper.ConnectionResult.DISCONNECTED) {
				showDefault();
			} else {
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						showDefault();
					}
				});
				webView.loadUrl(document);
			}
		} else {
			webView.loadUrl("file:///android_asset/" + document);
		}
	}

	private void showDefault() {
		String html = getIntent().getStringExtra("defaultHTMLString");
		// Without a fallback string nothing is loaded and the view stays as it was.
		if (html != null)
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}
}
