/*
 * Restricts the base subject query to the given ids, matched against z_pk. The base query also
 * returns z_pk as _id, so this filters by the same key the list rows carry, not by the separate
 * zpk column.
 */
package de.ralsabex.tourenframework.app.itemslist;

import android.content.Context;

import de.ralsabex.tourenframework.app.helpers.ValueFormatter;

import java.io.IOException;
import java.util.Collection;

/**
 * ContentAdapter that only retrieves a list of one or a set of different
 * specific subject id's
 */
public class ContentAdapterSpecificSubjectsByZ_PK extends ItemsListContentAdapter {
	
	public ContentAdapterSpecificSubjectsByZ_PK(Context context, String additionalConditions, Collection<String> subjectIDs) throws IOException {
		super(context, addSubjectsCondition(subjectIDs, additionalConditions, context));
	}

	private static String addSubjectsCondition(Collection<String> subjectIDs, String additionalConditions, Context context) {
		// The IN clause goes first, so the caller's conditions, including a trailing order-by,
		// still close the query.
		return " AND s.z_pk IN " + ValueFormatter.collectionToSQLArg(subjectIDs) + additionalConditions;
	}
	
}
