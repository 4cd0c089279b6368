/*
 * Lists only the subjects whose zpk is among the stored favorites, and passes the caller's
 * conditions unchanged to the zpk-restricted adapter.
 */
package de.ralsabex.tourenframework.app.itemslist;

import android.content.Context;

import de.ralsabex.tourenframework.app.helpers.HistoryFavoritesHelper;

import java.io.IOException;

public class ContentAdapterFavorites extends ContentAdapterSpecificSubjectsByZPK {

	public ContentAdapterFavorites(Context context, String additionalConditions) throws IOException {
		super(context, additionalConditions, HistoryFavoritesHelper.favorites(context));
	}
	
}
