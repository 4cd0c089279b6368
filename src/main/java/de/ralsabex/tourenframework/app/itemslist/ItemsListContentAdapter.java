/*
 * Builds the list rows from one SQL query that joins subjects with their geolocations. The
 * caller's condition string is appended right after the join condition, so it must begin with its
 * own AND and may end with an order-by clause. A custom view binder formats the distance and name,
 * hides the status icon and loads thumbnails from the app assets. Subclasses narrow the list by
 * prepending an id condition to the caller's conditions before this constructor runs the query.
 */
package de.ralsabex.tourenframework.app.itemslist;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.contentpacks.VarioHelper;
import de.ralsabex.tourenframework.app.helpers.ValueFormatter;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;

import java.io.IOException;
import java.io.InputStream;

public class ItemsListContentAdapter extends SimpleCursorAdapter {

	/**
	 * Parallel to "to". ZSUBJECTNAME and ZSUBJECTTYPE both map to text1, and the binder fills
	 * text1 from column 1, so the name wins both times.
	 */
	private final static String[] from = { "_id", "ZSUBJECTNAME", "ZDETAILTEXT", "ZADDITIONALTEXT", "ZTHUMBNAILTEXT", "ZDISTANCEFROMCURRENTLOCATION", "ZSUBJECTTYPE", "ZSTATUSFLAG" };
	private final static int[] to = { R.id.textView_pk, com.google.android.gms.R.id.text1, com.google.android.gms.R.id.text2, R.id.text3, R.id.imageView1, R.id.text4, com.google.android.gms.R.id.text1, R.id.textView_icon };

	public ItemsListContentAdapter(Context context, String additionalConditions) throws IOException {
		// The cursor is created and queried synchronously while the adapter is being constructed.
		super(context, R.layout.items_list_item, createCursor(context, additionalConditions), from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

		setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			/**
			 * this method handles the binding between items and their data
			 */
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean handled = false;
				if (view.getId() == R.id.text4) {
					// 4th column summary-text
					float distance = cursor.getFloat(columnIndex);
					((TextView) view).setText(ValueFormatter.distanceToReadableText(distance));
					view.setTag(this);
					handled = true;
				} else if (view.getId() == com.google.android.gms.R.id.text1) {
					// 1st column summary-text top left
					TextView tv = (TextView) view;
					// Column 1 is ZSUBJECTNAME in the query's select order, whichever mapped
					// column triggered this call.
					tv.setText(cursor.getString(1));
					tv.setTextColor(context.getResources().getColor(R.color.mainAppTextColor));
					handled = true;
				} else {
					if (view.getId() == R.id.textView_icon) {
						// handled stays false for this view, so after hiding it the adapter still
						// applies its default binding of ZSTATUSFLAG.
						view.setVisibility(View.INVISIBLE);
					}

					if (view.getId() == R.id.imageView1) {
						// The row's cursor position is stored here. ItemsListFragment.onClick
						// reads it back as the "position" extra for the details screen.
						view.setTag(cursor.getPosition());
						// thumbnail image from the assets
						try {
							String thumb = cursor.getString(columnIndex);
							Drawable drawable = null;
							// A null thumbnail name throws here and ends in the default image
							// through the catch below. A blank name goes straight to the default.
							if (thumb.trim().length() != 0) {
								if (!thumb.startsWith("thumbs/")) {
									thumb =  "thumbs/" + thumb;
								}
								// The last four characters are taken as the extension and swapped
								// for ".jpg", so "thumbs/a.png" becomes "thumbs/a.jpg".
								if (!thumb.endsWith(".jpg")) {
									thumb = thumb.substring(0, thumb.length() - 4) + ".jpg";
								}
								// The path is relative to the assets root. A missing file makes
								// open throw, which the catch below handles.
								InputStream stream = context.getAssets().open(thumb);
								if (stream != null) {
									drawable = Drawable.createFromStream(stream, null);
									stream.close();
								} else {
									System.out.println();
								}
								((ImageView) view).setImageDrawable(drawable);
							} else {
								((ImageView) view).setImageResource(R.drawable.default_thumbnail);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// no name or no such asset: the default, not a recycled row's image
							((ImageView) view).setImageResource(R.drawable.default_thumbnail);
						}
						handled = true;
					}
				}
				return handled;
			}

		});

	}

	/**
	 * creates and runs the database query depending on the context.
	 */
	protected static Cursor createCursor(Context context, String additionalConditions) {
		// Opens the readable database through the helper. With no database, null is returned
		// instead of a cursor.
		DBHelper dbh = DBHelper.get(context);
		SQLiteDatabase database = dbh.getReadableDatabase();

		if (VarioHelper.isVarioApp(context)) {
			String varioCondition = VarioHelper.contentPacksCondition(context);
			if (varioCondition != null) {
				// The content-pack condition is prepended so that it sits before any order-by
				// clause at the end of the caller's conditions.
				additionalConditions = " AND " + varioCondition + " " + additionalConditions;
			}
		}

		Cursor cursor = null;
		if (database != null) {
			// CursorAdapter needs a column named _id, so Z_PK is aliased to it. That _id also
			// fills the hidden textView_pk that click handling reads.
			cursor = database.rawQuery(" select s.Z_PK as _id, " + " s.ZSUBJECTNAME as ZSUBJECTNAME, " + " s.ZDETAILTEXT as ZDETAILTEXT, " + " s.ZADDITIONALTEXT as ZADDITIONALTEXT, " + " s.ZTHUMBNAILTEXT as ZTHUMBNAILTEXT "
					+ ", l.ZDISTANCEFROMCURRENTLOCATION as ZDISTANCEFROMCURRENTLOCATION " + ", s.ZSUBJECTTYPE as ZSUBJECTTYPE " + ", s.ZSTATUSFLAG as ZSTATUSFLAG " + " from ZNLSUBJECT s, ZNLGEOLOCATION l " + "where s.ZLOCATION = l.Z_PK " + additionalConditions, null);
			// An empty result still gives a valid cursor, and the list then shows its empty view.
			cursor.moveToFirst();
		}
		return cursor;
	}

	@Override
	protected void finalize() throws Throwable {
		// Closes the cursor when the adapter is collected. ItemsListFragment also closes the
		// cursor of each adapter it replaces.
		getCursor().close();
	}
}
