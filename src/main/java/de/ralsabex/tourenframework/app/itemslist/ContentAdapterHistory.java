/*
 * Lists only the subjects whose zpk is in the stored history, and replaces the caller's sort with
 * the order of that history.
 */
package de.ralsabex.tourenframework.app.itemslist;

import android.content.Context;

import de.ralsabex.tourenframework.app.helpers.HistoryFavoritesHelper;

import java.io.IOException;
import java.util.List;

public class ContentAdapterHistory extends ContentAdapterSpecificSubjectsByZPK {

	public ContentAdapterHistory(Context context, String additionalConditions) throws IOException {
		super(context, processAdditionalConditions(additionalConditions, context), HistoryFavoritesHelper.history(context));
	}
	
	/**
	 * Has an effect only when the conditions contain the lowercase " order by " that
	 * ItemsListFragment writes, because everything from there to the end of the line is swapped
	 * out.
	 */
	private static String processAdditionalConditions(String addCon, Context ctx) {
		//order by clause
		StringBuilder buf = new StringBuilder(" ORDER BY CASE s.zpk ");
		List<String> history = HistoryFavoritesHelper.history(ctx);
		int remaining = history.size();
		for (String subjectZpk : history) {
			// Each entry gets a rank that counts down from the list size. History [a, b, c] gives
			// a→3, b→2 and c→1, so the ascending ORDER BY puts c first and a last.
			buf.append(" WHEN '").append(subjectZpk).append("' THEN ").append(remaining--).append(" ");
		}
		buf.append(" END ");
		
		// an empty history gives a CASE without WHEN, so then the list has no order clause
		return addCon.replaceAll(" order by .*", history.isEmpty() ? "" : buf.toString());
	}
	
}
