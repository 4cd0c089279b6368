package de.ralsabex.tourenframework.app.datapacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StoreStandIn;

import de.ralsabex.tourenframework.app.__impl__.monGourmetHelper.MonGourmetHelper;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;
import de.ralsabex.tourenframework.app.itemslist.ItemsListActivity;
import de.ralsabex.tourenframework.app.mainMenu.MainMenuActivity;
import de.talmelix.fahrradguide.bayern.AppStart;
import de.talmelix.fahrradguide.bayern.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatapacksActivityTest {

	/**
	 * SKUs of the two bundles the server lists, shown at rows 0 and 1.
	 */
	private static final String FRANKEN = "de.talmelix.fahrradguide.bayern.datenpaket.franken";
	private static final String MG = "de.talmelix.fahrradguide.bayern.mg_2024";

	private StoreStandIn store;
	private Application app;

	@Before
	public void setUp() throws Exception {
		store = AppStart.prepareHost();
		app = RuntimeEnvironment.getApplication();
		// AsyncTask work runs on the calling thread, so the activity's background loading has
		// finished by the time the next line runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// newProcess also runs as @After. Calling it here as well clears an instance left behind
		// by another test class.
		newProcess();
	}

	/** DBHelper's instance outlives the test's application: each test starts and ends as a new process. */
	@After
	public void newProcess() throws Exception {
		// The private static field is reached by reflection. The open instance is closed before
		// the reference is cleared, so the next DBHelper.init opens the database anew.
		Field instance = DBHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		if (instance.get(null) != null)
			((DBHelper) instance.get(null)).close();
		instance.set(null, null);
	}

	private DatapacksActivity open() {
		// setup() runs create, start and resume. Idling the main looper then delivers work posted
		// during them, such as price results.
		DatapacksActivity activity = Robolectric.buildActivity(DatapacksActivity.class,
				new Intent(app, DatapacksActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static View row(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.listView);
		// A fresh row is built from the adapter instead of reading the ListView's children, which
		// need not be laid out in a test.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsBundlesOfTheServerWithPrices() throws Exception {
		store.setPrice(FRANKEN, "2,99 €");
		DatapacksActivity activity = open();
		assertEquals(2, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
		View row = row(activity, 0);
		assertEquals("Frankentouren", text(row, R.id.tvTitle));
		assertEquals("Neue Touren im Fränkischen Seenland und an der Donau", text(row, R.id.tvDescription));
		assertEquals("2,99 €", text(row, R.id.tvPriceLabel));
		row = row(activity, 1);
		assertEquals("MonGourmet 2024", text(row, R.id.tvTitle));
		assertEquals(View.VISIBLE, row.findViewById(R.id.progressBar).getVisibility()); // no price yet
		// The MonGourmet info block is shown, and the empty-list warning stays hidden because two
		// bundles were listed.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.contMGInfo).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tvNoDatapacksWarning).getVisibility());
	}

	@Test
	public void listComesFromTheCacheWhenTheServerIsOutOfReach() throws Exception {
		// This first open, with the network reachable, leaves the list in the cache directory as
		// data.plist, the file deleted at 189.
		open();
		ProxySelector direct = ProxySelector.getDefault();
		// Every connection is sent to a proxy on localhost port 1, where the connection is
		// expected to fail, so server requests fail.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			// Still two rows: they now come from the cached data.plist.
			DatapacksActivity activity = open();
			assertEquals(2, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());

			new File(app.getCacheDir(), "data.plist").delete();
			activity = open();
			// With neither server nor cache, the warning shows and the dialog's message mentions
			// the internet connection.
			assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoDatapacksWarning).getVisibility());
			assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Internetverbindung"));
		} finally {
			// Restoring the default in finally keeps the dead proxy from reaching later tests even
			// when an assertion fails.
			ProxySelector.setDefault(direct);
		}
	}

	@Test
	public void boughtBundleIsDownloadedAndItsNotificationSwitchesTheDatabase() throws Exception {
		store.setOwned(FRANKEN);
		DatapacksActivity activity = open();
		assertEquals(View.INVISIBLE, row(activity, 0).findViewById(R.id.progressBar).getVisibility()); // bought: no price asked
		((ListView) activity.findViewById(R.id.listView)).performItemClick(row(activity, 0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification, the finished download. Its content intent targets
		// MainMenuActivity.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification done = shadowOf(nm).getAllNotifications().get(0);
		Intent menuIntent = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(MainMenuActivity.class.getName(), menuIntent.getComponent().getClassName());
		// The bundle's database is stored under files/Frankentouren/Content.sqlite.
		assertTrue(new File(app.getFilesDir(), "Frankentouren/Content.sqlite").isFile());

		// Opening the menu with that intent removes the notification, shows the activation toast,
		// and starts the menu again with dontShowAd set. The second menu built from restart is the
		// one that lists the tours.
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		assertEquals("Das Datenpaket Frankentouren ist jetzt aktiv.", ShadowToast.getTextOfLatestToast());
		Intent restart = shadowOf(menu).getNextStartedActivity();
		assertTrue(restart.getBooleanExtra("dontShowAd", false));
		menu = Robolectric.buildActivity(MainMenuActivity.class, restart).setup().get();
		menu.findViewById(R.id.buttonAll).performClick();
		Activity tours = Robolectric.buildActivity(ItemsListActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListAdapter adapter = ((ListView) tours.findViewById(R.id.listView1)).getAdapter();
		assertEquals(3, adapter.getCount()); // the bundle's tours of the enclosed pack
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(text(adapter.getView(i, null, null), com.google.android.gms.R.id.text1));
		assertTrue(names.contains("Altmühlsee-Runde")); // its order follows the last location
	}

	@Test
	public void boughtMonGourmetBundleUnlocksItsYear() throws Exception {
		DatapacksActivity activity = open();
		// Before any purchase the button reads "MonGourmet".
		assertEquals("MonGourmet", MonGourmetHelper.buttonTitle(app));
		((ListView) activity.findViewById(R.id.listView)).performItemClick(row(activity, 1), 1, 1);
		// The MG row has no owned state, so tapping it starts a purchase through an IntentSender
		// rather than a download.
		assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
		// The purchase result comes back with request code 1001 and the data that completePurchase
		// builds for MG. Idling lets the activity process it.
		shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, store.completePurchase(MG));
		shadowOf(Looper.getMainLooper()).idle();

		// The membership year matches the year in MG's SKU, and the button text changes with it.
		assertEquals(2024, MonGourmetHelper.lastMGMembershipYear(app));
		assertEquals("Printausgabe anfordern", MonGourmetHelper.buttonTitle(app));
	}
}
