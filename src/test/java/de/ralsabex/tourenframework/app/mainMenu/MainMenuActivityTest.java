/*
 * Starts the main menu through the package's launch intent and checks its title, visible buttons
 * and uncaught exception handler. Further tests cover the cached ad shown over the menu,
 * refetching an ad whose download broke off, the pages behind imprint, more apps and privacy, and
 * the dialog shown when play services can't be used. Sub pages are built from the intent the menu
 * tap started. The ad download runs against a local HTTP server through a private method called by
 * reflection.
 */
package de.ralsabex.tourenframework.app.mainMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.webkit.WebView;

import de.ralsabex.tourenframework.app.advertising.AdBackgroundSplashHelper;
import de.ralsabex.tourenframework.app.helpers.DebugHelper;
import de.ralsabex.tourenframework.app.helpers.FileHelper;
import de.ralsabex.tourenframework.app.webView.WebViewActivity;
import de.talmelix.fahrradguide.bayern.AppStart;
import de.talmelix.fahrradguide.bayern.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

	@Before
	public void setUp() throws Exception {
		AppStart.prepareHost();
	}

	private static Intent launch() {
		// The launch intent comes from the package manager, so the first test also checks which
		// activity the launcher entry opens.
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	private static MainMenuActivity start(Intent intent) {
		return Robolectric.buildActivity(MainMenuActivity.class, intent).setup().get();
	}

	@Test
	public void launcherOpensMainMenuWithTitleAndButtons() throws Exception {
		Intent launch = launch();
		assertEquals(MainMenuActivity.class.getName(), launch.getComponent().getClassName());
		Activity activity = start(launch);

		assertEquals(activity.getString(R.string.title_long), activity.getTitle().toString());
		for (int id : new int[] { R.id.buttonAll, R.id.buttonMap, R.id.buttonGallery, R.id.buttonFiltered1,
				R.id.buttonFiltered6, R.id.buttonFavorites, R.id.buttonHistory, R.id.buttonImprint,
				R.id.buttonContentPacks, R.id.buttonMoreApps })
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		assertEquals("Alle Touren", ((Button) activity.findViewById(R.id.buttonAll)).getText().toString());
		View imprint = activity.findViewById(R.id.buttonImprint);
		ViewGroup menu = (ViewGroup) imprint.getParent();
		// The privacy button is found as the sibling directly after the imprint button.
		assertEquals("Datenschutz", ((Button) menu.getChildAt(menu.indexOfChild(imprint) + 1)).getText().toString());
		// Starting the menu must install the debug helper's handler, or a nested class of it,
		// which is why the class name is matched with startsWith.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(DebugHelper.class.getName()));
	}

	@Test
	public void cachedAdCoversMenuThenFadesOut() throws Exception {
		ImageView ad = (ImageView) start(launch()).findViewById(R.id.imageView);
		// On the first start nothing is cached, so the ad stays gone while the ads are fetched.
		assertEquals(View.GONE, ad.getVisibility()); // nothing cached yet: the ads are fetched
		// Waits up to 300 steps of 100 ms for the fetch to store a nonzero lastAdDownload, then
		// drains the looper so posted results finish.
		for (int i = 0; i < 300 && PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getInt("lastAdDownload", 0) == 0; i++)
			Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();

		// A second start finds the cached ad, which covers the menu with the action bar hidden.
		// After five seconds of looper time the bar shows and the ad is gone.
		MainMenuActivity activity = start(launch());
		ad = (ImageView) activity.findViewById(R.id.imageView);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertNotNull(ad.getDrawable());
		assertFalse(activity.getSupportActionBar().isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(activity.getSupportActionBar().isShowing());
		assertEquals(View.GONE, ad.getVisibility());

		// The dontShowAd extra hides the ad even though one is cached.
		ad = (ImageView) start(launch().putExtra("dontShowAd", true)).findViewById(R.id.imageView);
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void adWhoseDownloadBrokeOffIsFetchedAgain() throws Exception {
		// The server always declares the full 20000 bytes but writes only sent[0] of them. The
		// first request therefore ends after 10000 bytes.
		byte[] ad = new byte[20000];
		int[] sent = { ad.length / 2 }; // the connection drops halfway
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// HEAD requests get headers only, since a length of -1 sends no body. Last-Modified is
			// set on both kinds of request.
			exchange.getResponseHeaders().set("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT");
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			exchange.sendResponseHeaders(200, head ? -1 : ad.length);
			if (!head)
				exchange.getResponseBody().write(ad, 0, sent[0]);
			exchange.close();
		});
		server.start();
		try {
			// downloadImage is private, so it is called by reflection on the helper's shared
			// instance. It must return false for the cut transfer and true once the full body is
			// sent.
			Method download = AdBackgroundSplashHelper.class.getDeclaredMethod("downloadImage", String.class, Context.class);
			download.setAccessible(true);
			String url = "http://localhost:" + server.getAddress().getPort() + "/ba_ads/ads/ad1_phone5.jpg";
			assertFalse((Boolean) download.invoke(AdBackgroundSplashHelper.get(), url, RuntimeEnvironment.getApplication()));
			sent[0] = ad.length;
			assertTrue((Boolean) download.invoke(AdBackgroundSplashHelper.get(), url, RuntimeEnvironment.getApplication()));
		} finally {
			server.stop(0);
		}
		// After the second call the ads cache directory must hold the complete image under the
		// URL's last path segment.
		assertEquals(ad.length, new File(FileHelper.cacheDir(RuntimeEnvironment.getApplication(), "ads"), "ad1_phone5.jpg").length());
	}

	@Test
	public void imprintMoreAppsAndPrivacyShowTheirPages() throws Exception {
		MainMenuActivity menu = start(launch());
		View imprint = menu.findViewById(R.id.buttonImprint);
		ViewGroup buttons = (ViewGroup) imprint.getParent();
		View privacy = buttons.getChildAt(buttons.indexOfChild(imprint) + 1);

		// Imprint and more apps load asset pages directly, and opening the assets afterwards
		// checks that those files exist.
		assertEquals("file:///android_asset/Impressum.html", shadowOf(open(menu, imprint)).getLastLoadedUrl());
		WebView page = open(menu, menu.findViewById(R.id.buttonMoreApps));
		assertEquals("file:///android_asset/moreApps/moreApps.html", shadowOf(page).getLastLoadedUrl());
		assertEquals("Weitere Apps", ((Activity) page.getContext()).getTitle().toString());
		menu.getAssets().open("Impressum.html").close();
		menu.getAssets().open("moreApps/moreApps.html").close();

		// Online, privacy loads an http URL and no local data. After a simulated load error the
		// page shows local HTML containing the privacy statement.
		page = open(menu, privacy);
		assertEquals("Datenschutz", ((Activity) page.getContext()).getTitle().toString());
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http"));
		assertEquals(null, shadowOf(page).getLastLoadDataWithBaseURL());
		shadowOf(page).getWebViewClient().onReceivedError(page, -2, "", shadowOf(page).getLastLoadedUrl());
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Datenschutzerklärung"));

		// With both mobile and wifi network info removed, the page skips the URL and loads the
		// local text straight away.
		ConnectivityManager cm = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		page = open(menu, privacy);
		assertEquals(null, shadowOf(page).getLastLoadedUrl());
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Datenschutzerklärung"));
	}

	private static WebView open(Activity menu, View button) {
		// Builds the WebViewActivity from the intent the click started and returns the first child
		// of its content view as the WebView.
		button.performClick();
		Activity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void unusablePlayServicesShowTheAppsOwnText() throws Exception {
		// Starting the menu here must leave a dialog whose message is the app's own
		// connection_error_invalid string.
		Activity activity = start(launch());
		assertEquals(activity.getString(R.string.connection_error_invalid),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
