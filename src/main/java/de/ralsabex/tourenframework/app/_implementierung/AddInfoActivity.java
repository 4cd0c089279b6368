/*
 * Shows a swipeable pager of trail-map images for one subject. onCreate reads the "subjectID"
 * extra, and loadImageNames collects raw file names from the bildKartenausschnitt_S attribute and
 * the comma-separated ZALPHA_0 column. processMapname turns each name into a "trailmaps/" path
 * carrying the configured suffix, and loadImagesPager passes the resulting array to the pager
 * adapter. The suffix is read from AppConfig on first use and then cached in a static field shared
 * by every caller.
 */
package de.ralsabex.tourenframework.app._implementierung;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;

import com.dd.plist.NSObject;
import com.viewpagerindicator.CirclePageIndicator;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.BaseActivity;
import de.ralsabex.tourenframework.app.gallery.ImagePagerAdapter;
import de.ralsabex.tourenframework.app.helpers.AppConfig;
import de.ralsabex.tourenframework.app.helpers.ImageViewAsyncLoad;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;

import java.util.Collection;
import java.util.LinkedList;

public class AddInfoActivity extends BaseActivity {

	/**
	 * Filled by processMapname on its first dotted name and kept afterwards, so later changes to
	 * the configuration are not picked up.
	 */
	private static String mapSuffix = null;

	private Collection<String> mapnames_S = new LinkedList<String>();

	/**
	 * Returns null for a name without a dot; otherwise cuts at the last dot and appends the
	 * suffix. For example, with suffix ".jpg" the name "a.b.png" becomes "trailmaps/a.b.jpg".
	 */
	public static String processMapname(Context ctx, String name) {
		String result;
		if (!name.contains(".")) {
			result = null;
		} else {
			if (AddInfoActivity.mapSuffix == null) {
				final NSObject obj = AppConfig.get(ctx).get(
						"trailmapSuffixReplacement");
				AddInfoActivity.mapSuffix = obj.toString();
			}
			final String mapBase = name.substring(0, name.lastIndexOf('.'))
					+ AddInfoActivity.mapSuffix;
			result = "trailmaps/" + mapBase;
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_info_image_pager_activity);

		final String subjectID = getIntent().getStringExtra("subjectID");

		this.mapnames_S = AddInfoActivity.loadImageNames(
				getApplicationContext(), subjectID);

		loadImagesPager();

		ImageViewAsyncLoad.initIfNotInited(this);
	}

	/**
	 * The bildKartenausschnitt_S entry comes first, and ZALPHA_0 entries follow in list order,
	 * skipping duplicates and names without a dot. An entry of "!" empties everything collected so
	 * far, including that first entry, and is then dropped itself because it has no dot.
	 */
	public static Collection<String> loadImageNames(Context ctx,
			String subjectID) {
		final Collection<String> mapnames_S = new LinkedList<String>();

		// read all ALPHA_0 and bildKartenausschnitt_S attributes
		final DBHelper dh = DBHelper.get(ctx.getApplicationContext());
		final String mapname_bildKartenausschnitt_S = dh.getAttributeValue(
				"bildKartenausschnitt_S", subjectID);
		if (mapname_bildKartenausschnitt_S != null) {
			mapnames_S.add(AddInfoActivity.processMapname(ctx,
					mapname_bildKartenausschnitt_S));
		}
		final SQLiteDatabase db = dh.getReadableDatabase();
		final Cursor c = db
				.rawQuery(
						"select s.ZALPHA_0 from ZNLSUBJECT s where s.Z_PK = ?",
						new String[] { subjectID });
		if (c.moveToFirst()) {
			final String sNames = c.getString(0);
			if (sNames != null) {
				for (final String name : sNames.split(",")) {
					if (name.equals("!")) {
						mapnames_S.clear();
					}
					final String mn = AddInfoActivity.processMapname(ctx, name);
					if (mn != null && !mapnames_S.contains(mn)) {
						mapnames_S.add(mn);
					}
				}
			}
		}
		c.close();

		return mapnames_S;
	}

	private void loadImagesPager() {
		final ViewPager gvp = (ViewPager) findViewById(R.id.pager);
		gvp.setOffscreenPageLimit(3);
		gvp.setAdapter(new ImagePagerAdapter(this, this.mapnames_S
				.toArray(new String[this.mapnames_S.size()]), null));
		final CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);

		// With fewer than two images there is nothing to page between, so the indicator is hidden,
		// though it keeps its layout space.
		if (this.mapnames_S.size() < 2) {
			indicator.setVisibility(View.INVISIBLE);
		} else {
			indicator.setViewPager(gvp);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
