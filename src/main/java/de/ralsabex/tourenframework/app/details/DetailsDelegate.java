/*
 * Callbacks through which a details screen gets its zebra row colours, image source, extra-info
 * intent and its content for a subject ID.
 */
package de.ralsabex.tourenframework.app.details;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public interface DetailsDelegate {
	int zebraBGColor0(Context c);

	int zebraBGColor1(Context c);

	String remoteImageURL(Context c);

	String thumbnailFilename(Context c);

	Intent addInfoActivityIntent(DetailsFragment activity);

	boolean hideAddInfoButton();

	void updateView(DetailsFragment fragment, View view, String subjectID);
}
