/*
 * Stateless helpers that turn values into display text, SQL literal lists, pixel sizes and
 * resource ids.
 */
package de.ralsabex.tourenframework.app.helpers;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import java.util.Collection;
import java.util.Locale;

public class ValueFormatter {

	public static Spanned fromHtml(String html) {
		return Html.fromHtml(html);
	}

	public static int currentTimeSeconds() {
		// Milliseconds are divided down to seconds before the cast, so the value fits an int.
		return (int) (System.currentTimeMillis() / 1000);
	}

	public static int dp2px(int dp, Context ctx) {
		// Example: 16 dp at density 1.5 gives 24 px. Rounding instead of truncating turns 1 dp at
		// density 0.75 into 1 px rather than 0.
		return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
	}

	/**
	 * 850 gives "850 m", 12345 gives "12,3 km". No distance yet (0 or less) gives "".
	 */
	public static String distanceToReadableText(float metres) {
		if (metres <= 0)
			return "";
		// Only values below 1000 take the metre branch, so 999.6 still rounds to "1000 m".
		if (metres < 1000)
			return Math.round(metres) + " m";
		return String.format(Locale.GERMAN, "%.1f km", metres / 1000);
	}

	/**
	 * ('a','b'), with quotes inside the values doubled.
	 */
	public static String collectionToSQLArg(Collection<String> values) {
		StringBuilder buf = new StringBuilder("(");
		for (String v : values) {
			// A length above 1 means a value already follows the opening parenthesis, so a comma
			// precedes every value but the first. An empty collection gives "()".
			if (buf.length() > 1)
				buf.append(',');
			buf.append('\'').append(v.replace("'", "''")).append('\'');
		}
		return buf.append(')').toString();
	}

	/**
	 * (1,2)
	 */
	public static String arrayToSQLArg(long[] values) {
		StringBuilder buf = new StringBuilder("(");
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				buf.append(',');
			buf.append(values[i]);
		}
		return buf.append(')').toString();
	}

	/**
	 * 0 when the app has no drawable of that name.
	 */
	public static int drawableNameToID(String name, Context ctx) {
		return ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
	}
}
