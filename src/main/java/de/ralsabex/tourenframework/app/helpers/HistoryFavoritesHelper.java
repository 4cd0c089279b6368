package de.ralsabex.tourenframework.app.helpers;

import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import de.ralsabex.tourenframework.app.helpers.database.DBHelper;

import java.util.Collection;
import java.util.List;

/**
 * Allows user to create lists of "Favorites" and "Recently Used"
 *
 */
public class HistoryFavoritesHelper {

	private static final int MAX_HISTORY_SIZE = 20;

	/**
	 * Favorites are stored as a list of subject PKs in the shared preferences.
	 */
	public static Collection<String> favorites(Context ctx) {
		return SharedPrefsHelper.getList("favorites", ctx);
	}

	/**
	 * Returns true if the subject is now a favorite, otherwise false
	 */
	public static boolean toggleFavorite(String subjectID, Context ctx) {
		// The returned collection is changed in place and then written back, so it must be
		// mutable.
		Collection<String> faves = favorites(ctx);
		// Favorites store the zPK value, not the passed Z_PK. If no row matches, this throws
		// NullPointerException.
		String subjectPK = subjectIDToSubjectPK(subjectID, ctx);
		boolean ret;

		if(faves.contains(subjectPK)) {
			faves.remove(subjectPK);
			ret = false;
		} else {
			faves.add(subjectPK);
			ret = true;
		}

		SharedPrefsHelper.put("favorites", faves, ctx);

		if(ret) {
			Toast.makeText(ctx, "Zu Favoriten hinzugefügt", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(ctx, "Von Favoriten entfernt", Toast.LENGTH_SHORT).show();
		}

		return ret;
	}

	public static boolean isFavorite(String subjectID, Context ctx) {
		String subjectPK = subjectIDToSubjectPK(subjectID, ctx);
		return favorites(ctx).contains(subjectPK);
	}

	/**
	 * We keep a limited history defined by MAX_HISTORY_SIZE defined above
	 */
	public static List<String> history(Context ctx) {
		return SharedPrefsHelper.getList("history", ctx);
	}

	public static void addToHistory(String subjectID, Context ctx) {
		String subjectPK = subjectIDToSubjectPK(subjectID,ctx);
		List<String> history = history(ctx);

		// Removing and re-adding moves a repeated subject to the end. The list stays
		// duplicate-free, with the newest entry last.
		if(history.contains(subjectPK)) {
			history.remove(subjectPK);
		}
		history.add(subjectPK);

		// Keeps only the newest 20 entries. With 21 entries, subList(1, 21) drops the oldest.
		if(history.size() > MAX_HISTORY_SIZE) {
			history = history.subList(history.size() - MAX_HISTORY_SIZE, history.size());
		}

		SharedPrefsHelper.put("history", history, ctx);
	}

	private static String subjectIDToSubjectPK(String subjectID, Context ctx) {
		try (Cursor c = DBHelper.get(ctx).sql("SELECT s.zPK FROM ZNLSubject s WHERE s.Z_PK = ? ", subjectID)) {
			if(c.moveToNext()) {
				return c.getString(0);
			} else {
				throw new NullPointerException("No row for Z_PK: " + subjectID);
			}
		}
	}
}
