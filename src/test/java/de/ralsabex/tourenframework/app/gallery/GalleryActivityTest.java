/*
 * Tests the picture gallery, reached through the main menu's gallery button, and the
 * ImagePagerActivity that a grid tap opens. Thumbnails load on other threads, so waitFor
 * alternates sleeping and idling the main looper until a condition holds or about 10 s pass. The
 * pager shows each tour's title and a summary line. It first shows the thumbnail and then the
 * larger server picture, and its details action opens DetailsActivity with the current page's pk.
 */
package de.ralsabex.tourenframework.app.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import de.ralsabex.tourenframework.app.details.DetailsActivity;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;
import de.ralsabex.tourenframework.app.mainMenu.MainMenuActivity;
import de.talmelix.fahrradguide.bayern.AppStart;
import de.talmelix.fahrradguide.bayern.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

	private GalleryActivity gallery;
	private GridView grid;

	@Before
	public void setUp() throws Exception {
		AppStart.prepareHost();
		// the bundled database as on a fresh start (DBHelper's instance outlives a test)
		DBHelper.init(RuntimeEnvironment.getApplication());
		// The gallery is opened the way a user does, so it receives the menu's intent extras.
		MainMenuActivity mainMenu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		mainMenu.findViewById(R.id.buttonGallery).performClick();
		gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(mainMenu).getNextStartedActivity()).setup().get();
		grid = (GridView) gallery.findViewById(R.id.gridview);
	}

	/** Runs the main looper until the images are loaded on their threads. */
	private static void waitFor(java.util.function.BooleanSupplier loaded) throws InterruptedException {
		// Gives up after 100 rounds of 100 ms without failing. The assertion that follows reports
		// the timeout.
		for (int i = 0; i < 100 && !loaded.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * A cell counts as loaded once its progress view is GONE. An empty grid never counts, so the
	 * wait cannot end before any cell exists.
	 */
	private boolean allCellsLoaded() {
		for (int i = 0; i < grid.getChildCount(); i++)
			if (grid.getChildAt(i).findViewById(R.id.progress).getVisibility() != View.GONE)
				return false;
		return grid.getChildCount() > 0;
	}

	@Test
	public void gridShowsLoadedThumbnailsOfEnabledTours() throws Exception {
		assertEquals("Bilder", gallery.getTitle().toString());
		assertEquals(7, grid.getCount());
		waitFor(this::allCellsLoaded);
		assertEquals(7, grid.getChildCount());
		assertTrue(allCellsLoaded());

		// started with no extras at all, it lists the same tours
		GalleryActivity plain = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		assertEquals(7, ((GridView) plain.findViewById(R.id.gridview)).getCount());
	}

	@Test
	public void pagerShowsPictureAndTourAndOpensDetails() throws Exception {
		// Idling first makes sure the grid's cells exist, so that getChildAt(0) is not null.
		shadowOf(Looper.getMainLooper()).idle();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent intent = shadowOf(gallery).getNextStartedActivity();
		// The pager receives the file names of all seven pictures, in grid order, under this extra
		// key.
		assertArrayEquals(new String[] { "alt01.jpg", "alt02.jpg", "alt03.jpg", "alt04.jpg", "alt05.jpg", "alt06.jpg", "alt07.jpg" },
				intent.getStringArrayExtra("com.nostra13.example.universalimageloader.IMAGES"));
		ImagePagerActivity pagerActivity = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) pagerActivity.findViewById(R.id.pager);
		TextView title = (TextView) pagerActivity.findViewById(R.id.title);
		TextView subtitle = (TextView) pagerActivity.findViewById(R.id.subtitle);
		assertEquals("Altmühltal-Radweg: Eichstätt – Pappenheim", title.getText().toString());
		// The summary line joins distance, duration and difficulty with middle dots.
		assertEquals("34 km · 2,8 Std. · leicht", subtitle.getText().toString());

		// the thumbnail first, then the full picture from the server
		ViewGroup page = (ViewGroup) pager.getChildAt(0);
		ImageView image = (ImageView) page.getChildAt(0);
		// A width of 320 marks the server picture. The thumbnail shown first is narrower.
		waitFor(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 320);
		assertEquals(320, image.getDrawable().getIntrinsicWidth());
		// The page's second child, its loading indicator, is hidden once the picture is in.
		assertEquals(View.GONE, page.getChildAt(1).getVisibility());

		// Paging right updates both title lines to the second tour.
		pager.arrowScroll(View.FOCUS_RIGHT);
		assertEquals("Burgsteinrunde bei Dollnstein", title.getText().toString());
		assertEquals("18 km · 1,5 Std. · mittel", subtitle.getText().toString());

		shadowOf(Looper.getMainLooper()).idle();
		((Toolbar) pagerActivity.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(R.id.action_details, 0);
		Intent details = shadowOf(pagerActivity).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("2", details.getStringExtra("pk"));
	}
}
