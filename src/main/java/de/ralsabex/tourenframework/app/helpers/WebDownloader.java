/*
 * downloadAsync posts an ongoing, indeterminate notification and a toast. An AsyncTask then
 * fetches the zip at url and unpacks it into a ".part" folder beside the bundle folder, renaming
 * it into place at the end. On success the same notification id is reused for a finished
 * notification whose tap opens MainMenuActivity with the caller's params. On failure the
 * notification is cancelled and only a toast appears.
 */
package de.ralsabex.tourenframework.app.helpers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import de.ralsabex.tourenframework.app.datapacks.DataManager;
import de.ralsabex.tourenframework.app.mainMenu.MainMenuActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a data bundle zip in the background and unpacks it into the bundle's folder. A
 * notification shows the progress, and when done it opens the main menu with the params.
 */
public class WebDownloader {

	/**
	 * Incremented per call; the value serves as notification id and PendingIntent request code, so
	 * concurrent downloads do not replace each other's notification or intent.
	 */
	private static int lastId = 0;

	/**
	 * Returns the id of the download, which is also the id of its notification.
	 */
	public static long downloadAsync(final CharSequence message, final URL url, final Bundle params, Context context) {
		// The application context is held so the background task does not keep the calling
		// activity.
		final Context ctx = context.getApplicationContext();
		final int id = ++lastId;
		final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// params must carry "dataBundleName"; it names the target folder and appears in the result
		// messages.
		final String name = params.getString("dataBundleName");
		nm.notify(id, new NotificationCompat.Builder(ctx)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()))
				.setContentText(message)
				.setProgress(0, 0, true)
				.setOngoing(true)
				.build());
		LayoutUtils.toastL(ctx, message);

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... v) {
				File dir = DataManager.dirPathFromBundleName(name, ctx);
				// unpacked beside the folder first: an existing folder counts as a downloaded bundle
				File tmp = new File(dir.getPath() + ".part");
				try {
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					try {
						IOUtils.unzipStream(new BufferedInputStream(con.getInputStream()), tmp, null);
					} finally {
						con.disconnect();
					}
					// renameTo signals failure with false instead of throwing, which the
					// post-execute step treats as a failed download.
					return tmp.renameTo(dir);
				} catch (IOException e) {
					Log.e("WebDownloader", "unable to download " + url, e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				nm.cancel(id);
				if (ok) {
					Intent intent = new Intent(ctx, MainMenuActivity.class);
					intent.putExtras(params);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// With the request code id, each download gets its own pending intent.
					// FLAG_UPDATE_CURRENT replaces the extras if one with that code already
					// exists.
					PendingIntent pi = PendingIntent.getActivity(ctx, id, intent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					nm.notify(id, new NotificationCompat.Builder(ctx)
							.setSmallIcon(android.R.drawable.stat_sys_download_done)
							.setContentTitle(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()))
							.setContentText("Das Datenpaket " + name + " wurde heruntergeladen. Zum Aktivieren antippen.")
							.setContentIntent(pi)
							.setAutoCancel(true)
							.build());
				} else {
					LayoutUtils.toastL(ctx, "Das Datenpaket " + name + " konnte nicht heruntergeladen werden. Bitte versuchen Sie es später noch einmal.");
				}
			}
		}.execute();
		return id;
	}
}
