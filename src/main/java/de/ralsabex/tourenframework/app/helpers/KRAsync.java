/*
 * Runs background work as an AsyncTask while a ProgressDialog shows the constructor's message; the
 * dialog opens in onPreExecute and closes after the subclass hook postExecute has run on
 * completion.
 */
package de.ralsabex.tourenframework.app.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * AsyncTask that shows a ProgressDialog while it runs
 *
 */
public abstract class KRAsync extends AsyncTask<String, Void, Void> {

	private final ProgressDialog dialog;

	private String message = "Einen Moment bitte...";

	public KRAsync(Context ctx, String message) {
		dialog = new ProgressDialog(ctx);
		this.message = message;
	}

	@Override
    protected void onPreExecute() {
		dialog.setMessage(message);
		dialog.show();
    }

    @Override
    abstract protected Void doInBackground(String... urls);

    protected void postExecute() {
    	// override me!
    }

    @Override
    protected void onPostExecute(Void v) {
    	// Errors from postExecute are logged, not rethrown, and the finally block still dismisses
    	// the dialog.
    	try {
        	postExecute();
    	} catch (Exception e) {
    		Log.e("KRAsync", "Error in KRAsync.onPostExecute", e);
    	} finally {
    	    if (dialog.isShowing()) {
    	        dialog.dismiss();
    	    }
    	}
    }
}
