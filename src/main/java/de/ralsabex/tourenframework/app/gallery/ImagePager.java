/*
 * Keeps the title and subtitle TextViews in its parent view in step with the current page. It
 * looks up the subject name and detail text for that page's primary key in zNLSubject. The refresh
 * runs on user swipes, through the listener installed by the XML-inflation constructor, and on
 * programmatic setCurrentItem(int) calls. The adapter must be an ImagePagerAdapter, because its
 * imagePKs array is read directly.
 */
package de.ralsabex.tourenframework.app.gallery;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;

/**
 * Hilfs-Klasse des ImagePager, um sicherzustellen, dass beim Benachrichtigen über die Seitenänderung der ImagePager
 * schon die richtige Seite anmeldet ({@link #getCurrentItem()} liefert bereits die neue Seite), damit der Überschrift-Text
 * korrekt gesetzt werden kann.
 */
public class ImagePager extends ViewPager {

	/**
	 * Installs no page listener, so with this constructor only setCurrentItem(int) refreshes the
	 * headings.
	 */
	public ImagePager(Context context) {
		super(context);
	}

	public ImagePager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				pageChanged();
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	
	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
		// Runs after super, so getCurrentItem already returns the new item when the headings are
		// read.
		pageChanged();
	}
	
	/**
	 * Returns early if either heading view or the key array is missing. If no row matches, the
	 * texts stay unchanged, and a null column hides its view.
	 */
	private void pageChanged() {
		int position = getCurrentItem();
		long[] imagePKs = ((ImagePagerAdapter)getAdapter()).imagePKs;
		
		TextView title = (TextView)((View)getParent()).findViewById(R.id.title);
		TextView subtitle = (TextView)((View)getParent()).findViewById(R.id.subtitle);
		
		if ((title == null || subtitle == null) || imagePKs == null)
            return;
        
        // The position indexes imagePKs, so that array must hold at least as many entries as the
        // adapter has pages.
        long pk = imagePKs[position];
		// The key is a long, so concatenating it always yields a plain numeric literal in the
		// query.
		Cursor c = DBHelper.get(getContext()).sql("SELECT s.zSubjectName, s.zDetailText FROM zNLSubject s WHERE z_pk = " + pk);
		c.moveToFirst();
		
		if (!c.isAfterLast()) {
			String sname = c.getString(0);
			String add = c.getString(1);
			
			if (sname != null) {
				title.setText(sname);
				title.setVisibility(View.VISIBLE);
			} else
				title.setVisibility(View.GONE);
			
			if (add != null) {
				subtitle.setText(add);
				subtitle.setVisibility(View.VISIBLE);
			} else
				subtitle.setVisibility(View.GONE);
		}
		
		c.close();
	}
}
