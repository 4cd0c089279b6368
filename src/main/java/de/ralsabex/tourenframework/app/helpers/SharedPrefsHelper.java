/*
 * Static accessors over the app's default SharedPreferences for strings, ints and string lists.
 * Writes use apply, so they reach disk asynchronously, while a read right after already sees the
 * new value in memory. Lists are stored through put(String, String) as JSON array text and read
 * back element by element by getList.
 */
package de.ralsabex.tourenframework.app.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Values in the default shared preferences. A list is kept in order as a JSON array.
 */
public class SharedPrefsHelper {

	private static SharedPreferences prefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public static String get(String key, Context ctx) {
		return prefs(ctx).getString(key, null);
	}

	public static void put(String key, String value, Context ctx) {
		prefs(ctx).edit().putString(key, value).apply();
	}

	public static int getInt(String key, Context ctx, int defaultValue) {
		return prefs(ctx).getInt(key, defaultValue);
	}

	public static void put(String key, int value, Context ctx) {
		prefs(ctx).edit().putInt(key, value).apply();
	}

	/**
	 * A new mutable list, empty when nothing is stored.
	 */
	public static ArrayList<String> getList(String key, Context ctx) {
		ArrayList<String> ret = new ArrayList<String>();
		String s = get(key, ctx);
		if (s != null) {
			try {
				JSONArray a = new JSONArray(s);
				for (int i = 0; i < a.length(); i++)
					ret.add(a.getString(i));
			} catch (JSONException e) {
				// A malformed stored value is only logged. The caller gets the elements read
				// before the error, or an empty list, never null.
				Log.e("SharedPrefsHelper", "stored list is no JSON array: " + key, e);
			}
		}
		return ret;
	}

	public static void put(String key, Collection<String> list, Context ctx) {
		put(key, new JSONArray(list).toString(), ctx);
	}
}
