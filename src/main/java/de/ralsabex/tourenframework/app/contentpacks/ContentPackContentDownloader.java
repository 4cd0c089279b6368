/*
 * Downloads the offline data for content packs, one pack at a time: thumbnails, map images, GPS
 * tracks and map tiles. askToDownloadContentsForPack queues a request while a connection exists.
 * processNext takes the head of the static queue and asks the user to confirm, unless a
 * ".downloaded" flag file marks the pack as done. downloadContentsToCacheForPack runs download_ on
 * an AsyncTask behind a progress dialog with a cancel button, and it writes the flag file only
 * when every file loaded. It calls processNext again when the task ends or is cancelled, so queued
 * packs are offered one after another.
 */
package de.ralsabex.tourenframework.app.contentpacks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import de.ralsabex.tourenframework.app._implementierung.AddInfoActivity;
import de.ralsabex.tourenframework.app.helpers.AppConfig;
import de.ralsabex.tourenframework.app.helpers.FileHelper;
import de.ralsabex.tourenframework.app.helpers.ImageViewAsyncLoad;
import de.ralsabex.tourenframework.app.helpers.LayoutUtils;
import de.ralsabex.tourenframework.app.helpers.NetworkHelper;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;
import de.ralsabex.tourenframework.app.map.GPXParser;
import de.ralsabex.tourenframework.app.map.OfflineTileDownloader;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

public class ContentPackContentDownloader {

	/**
	 * pairs of truncated in-app ID and localized pack name
	 */
	private static Queue<Pair<String, String>> queue = new LinkedList<>();

	/**
	 * Processing starts only when the new pair is the sole entry; otherwise it waits for a running
	 * download to call processNext.
	 */
	public static void askToDownloadContentsForPack(final Context ctx,
			String truncatedInAppID, String cpLocName) {
		if (NetworkHelper.currentConnection(ctx) != NetworkHelper.ConnectionResult.DISCONNECTED) {
			queue.add(new Pair<>(truncatedInAppID, cpLocName));
			if (queue.size() == 1)
				processNext(ctx);
		}
	}

	private static void processNext(final Context ctx) {
		if (queue.size() == 0)
			return;
		final Pair<String, String> p = queue.remove();
		// Packs whose flag file exists get no dialog.
		if (FileHelper.flagFileExists(ctx, p.first + ".downloaded") == false) {
			LayoutUtils
					.askYesNo(
							ctx,
							"Sollen die Daten für das Paket '" + p.second
									+ "' jetzt heruntergeladen werden?",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Only the Yes button starts the download; the question shows
									// the localized name from the pair.
									downloadContentsToCacheForPack(ctx, p.first);
								}
							});
		}

	}

	public static void downloadContentsToCacheForPack(final Context ctx,
			final String truncatedInAppID) {
		if (NetworkHelper.currentConnection(ctx) == NetworkHelper.ConnectionResult.DISCONNECTED) {
			LayoutUtils
					.showDialog(ctx,
							"Zum Download der Daten benötigen Sie eine Internetverbindung! Bitte versuchen Sie es später noch einmal.");
		} else {

			// The dialog's maximum is set later from the row count inside download_.
			final ProgressDialog pd = new ProgressDialog(ctx);
			pd.setMessage("Die Daten werden heruntergeladen...");
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			final AsyncTask<Void, Integer, Boolean> task = new AsyncTask<Void, Integer, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					return download_(ctx, truncatedInAppID, pd, this);
				}

				// onPostExecute runs on the UI thread, so the flag file, the toast and the next
				// queue entry are all handled there.
				@Override
				protected void onPostExecute(Boolean noErrors) {
					pd.dismiss();
					if (noErrors) {
						FileHelper.createFlagFile(ctx, truncatedInAppID + ".downloaded");
					} else {
						Toast.makeText(ctx,
								"Es konnten nicht alle Dateien geladen werden. Bitte versuchen Sie es später noch einmal.",
								Toast.LENGTH_LONG).show();
					}
					processNext(ctx);
				}

				// After cancel(true) onCancelled runs instead of onPostExecute, so this path also
				// dismisses the dialog and moves on to the next pack without writing the flag.
				@Override
				protected void onCancelled() {
					pd.dismiss();
					Toast.makeText(ctx,
							"Es konnten nicht alle Dateien geladen werden. Bitte versuchen Sie es später noch einmal.",
							Toast.LENGTH_LONG).show();
					processNext(ctx);
				};
			};

			// Back presses cannot dismiss the dialog; the way out is the cancel button, which
			// interrupts the task.
			pd.setCancelable(false);
			pd.setButton(DialogInterface.BUTTON_NEGATIVE, "Abbrechen",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							task.cancel(true);
						}
					});
			pd.show();
			task.execute(new Void[0]);
		}
	}

	/**
	 * Runs on the worker thread. Returns true when every thumbnail, map image and GPX track
	 * loaded, and also when no rows matched, so an unknown ID still gets its flag file.
	 */
	@SuppressWarnings("rawtypes")
	private static boolean download_(Context ctx, String truncatedDbInAppID,
			ProgressDialog progressDialog, AsyncTask asyncTask) {
		boolean noErrors = true;
		Cursor c;

		// quotes are doubled so the ID cannot break out of the SQL string literal
		String escapedInAppID = truncatedDbInAppID == null ? null : truncatedDbInAppID.replace("'", "''");
		// The LIKE pattern matches packs whose zInAppID ends in a dot followed by the truncated
		// ID, e.g. pack1 matches a.b.pack1 but not a.b.xpack1.
		c = DBHelper
				.get(ctx)
				.sql("SELECT s.zThumbnailText, s.z_pk, p.zLocalizedName FROM zNLSubject s, zNLContentPack p WHERE s.zContentPack = p.z_pk AND p.zInAppID LIKE '%."
						+ escapedInAppID + "'");
		c.moveToFirst();

		if (c.getCount() == 0) {
			c.close();
			Log.w("ContentPackContentDownloader",
					"No data for truncatedDbInAppID: " + truncatedDbInAppID);
		} else {
			// One progress step per subject row.
			progressDialog.setMax(c.getCount());

			String locName = c.getString(2);
			// The tile download takes the pack name from the first row and shares the same dialog;
			// when it returns false the maximum is set back to the row count.
			if (OfflineTileDownloader.downloadOfflineTiles(ctx, locName, progressDialog) == false) {
				progressDialog.setMax(c.getCount());
			}

			Collection<String> mapnames;
			String gpxFile;
			
			// The cancel flag is checked once per row, so a cancel takes effect only after the
			// current subject finishes.
			while (!c.isAfterLast() && !asyncTask.isCancelled()) {

				String thumb = c.getString(0);
				// The last four characters are swapped for .jpg, e.g. a.png becomes a.jpg; names
				// of four characters or fewer stay as they are.
				if (thumb != null && !thumb.endsWith(".jpg") && thumb.length() > 4) {
					thumb = thumb.substring(0,thumb.length()-4) + ".jpg";
				}
				String thumbUri = AppConfig.getAdditionalResourcesWebserverPath(ctx) + "/pictures/" + thumb;
				// A missing or blank thumbnail is skipped and does not count as an error.
				if (thumb != null && thumb.trim().length() > 0) {
					if (ImageViewAsyncLoad.loadImageSync(ctx, thumbUri) == null) {
						Log.w(null, "unable to load image: " + thumbUri);
						noErrors = false;
					}
				}

				String z_pk = c.getString(1);

				mapnames = AddInfoActivity.loadImageNames(ctx, z_pk);
				for (String mapName : mapnames) {
					if (mapName != null) {
						final String mapUri = AppConfig
								.getAdditionalResourcesWebserverPath(ctx)
								+ "/" + mapName;
						if (ImageViewAsyncLoad.loadImageSync(ctx, mapUri) == null) {
							Log.w(null, "unable to load trailmap: " + mapUri);
							noErrors = false;
						}
					}
				}
				// Failures here and above clear noErrors but do not stop the loop, so the
				// remaining subjects are still fetched.
				gpxFile = DBHelper.get(ctx).getAttributeValue("gPSTrack", z_pk);
				if (gpxFile != null) {
					if (GPXParser.parse(gpxFile, ctx, true) == null) {
						Log.w(null, "unable to load gpx: " + gpxFile);
						noErrors = false;
					}
				}

				progressDialog.incrementProgressBy(1);
				c.moveToNext();
			}

			c.close();
		}
		return noErrors;
	}
}
