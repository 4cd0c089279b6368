/*
 * Picks the splash background image from ads cached on disk and refreshes that cache from the
 * webserver when no successful download has been recorded within the last day.
 * currentImageForIOLandscape advances a stored ad index once more than a few seconds have passed
 * since the last change. It builds a device-specific file name through filename, loads that file
 * from the "ads" cache directory and falls back to ad 1 when it cannot. It may then start
 * downloadAdsInBackground, whose worker downloadAds walks indexes from 1 upward through
 * downloadImage until one fails. The index, change time and download time persist in shared
 * preferences, so they carry over between calls and app runs.
 */
package de.ralsabex.tourenframework.app.advertising;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import de.ralsabex.tourenframework.app.helpers.AppConfig;
import de.ralsabex.tourenframework.app.helpers.DateUtil;
import de.ralsabex.tourenframework.app.helpers.FileHelper;
import de.ralsabex.tourenframework.app.helpers.IOUtils;
import de.ralsabex.tourenframework.app.helpers.LayoutUtils;
import de.ralsabex.tourenframework.app.helpers.SharedPrefsHelper;
import de.ralsabex.tourenframework.app.helpers.ValueFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;

public class AdBackgroundSplashHelper {

	/**
	 * Shared-preference keys; LAST_AD_DOWNLOAD_ATTEMPT is written only after a download run
	 * fetched at least one ad.
	 */
	private static final String LAST_AD_INDEX = "lastShownAdIndex";
	private static final String LAST_AD_CHANGE = "lastAdChange";
	private static final String LAST_AD_DOWNLOAD_ATTEMPT = "lastAdDownload";

	private static final String DID_SHOW_DEFAULT = "didShowDefaultBackgroundLast";
	/**
	 * Both intervals are in seconds; 60 * 60 * 24 = 86400, one day.
	 */
	private static final int MIN_CHANGE_INTERVAL_SECONDS = 5;
	private static final int MIN_DOWNLOAD_INTERVAL_SECONDS = 60 * 60 * 24;
	private static final boolean showDefaultScreenBetweenAds = false;

	/**
	 * Returns the ad to show, or null when neither the next ad nor ad 1 can be read. With
	 * dontChangeFromCurrentImage the elapsed time is forced to 0, so the stored index is reloaded
	 * unchanged.
	 */
	public Drawable currentImageForIOLandscape(boolean isLandscape, Context ctx,
			boolean dontChangeFromCurrentImage) {

		Drawable ret = null;

		int lastShownAdIndex = SharedPrefsHelper.getInt(LAST_AD_INDEX, ctx, 0);
		int nowSeconds = ValueFormatter.currentTimeSeconds();
		int secondsSinceLastChange = nowSeconds
				- SharedPrefsHelper.getInt(LAST_AD_CHANGE, ctx, 0);
		String currentPath;
		boolean adChanged = false;

		if (dontChangeFromCurrentImage)
			secondsSinceLastChange = 0;

		SharedPrefsHelper.put(DID_SHOW_DEFAULT, 0, ctx);
		// Example: last change at 990 and now 1000 gives 10 > 5, so index 2 becomes 3 and ad3 is
		// tried; a call within 5 seconds reloads ad 2.
		if (secondsSinceLastChange > MIN_CHANGE_INTERVAL_SECONDS) {
			lastShownAdIndex++;
		}
		currentPath = filename(lastShownAdIndex, isLandscape, ctx);
		File adPath = FileHelper.cacheDir(ctx, "ads");
		// ret stays null either when the file cannot be opened, which throws an IOException, or
		// when the stream does not decode.
		try (InputStream in = new FileInputStream(new File(adPath, currentPath))) {
			ret = Drawable.createFromStream(in, currentPath);
			adChanged = true;
		} catch (IOException e) {
			Log.w(null, "Error loading ad: " + currentPath);
		}

		// The fallback restarts the rotation at ad 1, so stepping past the last cached index wraps
		// around to the first ad.
		if (ret == null) {
			lastShownAdIndex = 1; // use ad number 1 on error
			currentPath = filename(lastShownAdIndex, isLandscape, ctx);
			try (InputStream in = new FileInputStream(new File(adPath, currentPath))) {
				ret = Drawable.createFromStream(in, currentPath);
				adChanged = true;
			} catch (IOException e) {
				Log.e(null,
						"Error loading ad: " + currentPath + " "
								+ e.getMessage());
			}
		}

		// Time and index are saved only when a file was read without an IOException, so a failed
		// load leaves the stored rotation as it was.
		if (adChanged) {
			SharedPrefsHelper.put(LAST_AD_CHANGE,
					ValueFormatter.currentTimeSeconds(), ctx);
			SharedPrefsHelper.put(LAST_AD_INDEX, lastShownAdIndex, ctx);
		}
		// A run that fetched nothing does not update the stored time, so each later call retries
		// until a run succeeds.
		if (nowSeconds - SharedPrefsHelper.getInt(LAST_AD_DOWNLOAD_ATTEMPT, ctx, 0) > MIN_DOWNLOAD_INTERVAL_SECONDS) {
			// try to download ad images
			downloadAdsInBackground(ctx);
		}

		return ret;

	}

	/**
	 * Maps an index to the cached file name, matching the names downloadAds requests. Example:
	 * index 3 on a 16:9 tablet in landscape gives ad3_169_quer.jpg, while a phone without a 16:9
	 * display gives ad3_phone4.jpg; orientation matters only on tablets.
	 */
	private String filename(int currentIndex, boolean isLandscape, Context ctx) {
		String currentPath;
		if (LayoutUtils.isTabletDevice(ctx)) {
			String id169 = "";
			if (LayoutUtils.is16x9Display(ctx)) {
				id169 = "_169";
			}
			if (isLandscape)
				currentPath = String.format("ad%d%s_quer.jpg", currentIndex,
						id169);
			else
				currentPath = String.format("ad%d%s_hoch.jpg", currentIndex,
						id169);
		} else {
			if (LayoutUtils.is16x9Display(ctx))
				currentPath = String.format("ad%d_phone5.jpg", currentIndex);
			else
				currentPath = String.format("ad%d_phone4.jpg", currentIndex);
		}
		return currentPath;
	}

	/**
	 * Single shared instance, handed out by get().
	 */
	private final static AdBackgroundSplashHelper instance = new AdBackgroundSplashHelper();

	/**
	 * Builds the remote ads folder: a slash is added to the configured base if missing, then
	 * ba_ads/ads follows with no trailing slash, since downloadAds puts one before each file name.
	 */
	private String adPath(Context ctx) {
		String ret = AppConfig.getAdditionalResourcesWebserverPath(ctx);
		if (!ret.endsWith("/")) {
			ret += "/";
		}
		ret += "ba_ads/";
		ret += "ads";
		return ret;
	}

	/**
	 * Download a file from the webserver and store it. Check if there is a
	 * newer version and overwrite only in that case.
	 */
	@SuppressWarnings("deprecation")
	private boolean downloadImage(String fullURLPath, Context ctx) {
		AndroidHttpClient c = null;
		try {
			c = AndroidHttpClient.newInstance("Android-App");
			String strRemoteMod;
			Date remoteMod;

			HttpHead head;
			HttpGet get;

			HttpResponse res;

			Date localMod;
			String filename;
			File localfile;

			// The HEAD request reads the server's Last-Modified value without fetching the body; a
			// status outside 200 to 299 ends with false.
			head = new HttpHead(fullURLPath);
			res = c.execute(head);
			if (res.getStatusLine().getStatusCode() > 299
					|| res.getStatusLine().getStatusCode() < 200)
				return false;
			// With no Last-Modified header getFirstHeader returns null and this call throws; the
			// catch below turns that into false, as it does for any parse failure.
			strRemoteMod = res.getFirstHeader("Last-Modified").getValue();
			remoteMod = DateUtil.parseRfc822DateString(strRemoteMod);

			// The local name is the URL's last path component, e.g. ad1_phone5.jpg, which is the
			// same name that filename later builds.
			filename = IOUtils.lastPathComponent(fullURLPath);
			localfile = new File(FileHelper.cacheDir(ctx, "ads"), filename);
			localMod = null;
			if (localfile.exists()) {
				localMod = new Date(localfile.lastModified());
			}
			
			// The file is fetched only when there is no local copy or the server copy is newer. A
			// fresh write sets the local mtime to the time of download. The body goes to a temp
			// file that replaces the local copy only once it is complete, so a broken-off download
			// leaves no truncated file that would count as newer than the server's.
			if (localMod == null || localMod.before(remoteMod)) {
				get = new HttpGet(fullURLPath);
				res = c.execute(get);
				if (res.getStatusLine().getStatusCode() > 199
						&& res.getStatusLine().getStatusCode() < 300) {
					File tmpFile = new File(localfile.getPath() + ".tmp");
					OutputStream out = new FileOutputStream(tmpFile);
					InputStream in = res.getEntity().getContent();
					IOUtils.copy(in, out);
					tmpFile.renameTo(localfile);
				}

			}
			// True once the HEAD check passed, whether or not a body had to be fetched;
			// downloadAds uses this to decide whether to try the next index.
			return true;
		} catch (Exception e) {
			Log.e(null, "problem loading image: " + fullURLPath + " "
					+ e.getMessage());
		} finally {
			// The client is closed on every path, including the early returns.
			if (c != null)
				c.close();
		}

		return false;
	}

	/**
	 * Runs downloadAds on an AsyncTask worker so the network calls stay off the calling thread;
	 * the params are unused.
	 */
	private void downloadAdsInBackground(final Context ctx) {
		AsyncTask<String, Void, Void> backgroundImageDownlader = new AsyncTask<String, Void, Void>() {

			@Override
			protected Void doInBackground(String... params) {
				downloadAds(ctx);
				return null;
			}
		};
		backgroundImageDownlader.execute(new String[0]);
	}

	private void downloadAds(Context ctx) {
		int currentIndex = 1;
		boolean didDownload;

		String adPath = adPath(ctx);
		// Indexes are tried from 1 upward until the first index whose download fails, so ads
		// numbered after a gap are never fetched.
		do {
			if (LayoutUtils.isTabletDevice(ctx)) {
				if (LayoutUtils.is16x9Display(ctx)) {
					didDownload = downloadImage(
							String.format("%s/ad%d_169_quer.jpg", adPath,
									currentIndex), ctx);
					// The non-short-circuit & still tries the portrait file when landscape failed,
					// but either failure ends the loop.
					didDownload = didDownload
							& downloadImage(String.format("%s/ad%d_169_hoch.jpg",
									adPath, currentIndex), ctx);
				} else {
					didDownload = downloadImage(
							String.format("%s/ad%d_quer.jpg", adPath,
									currentIndex), ctx);
					didDownload = didDownload
							& downloadImage(String.format("%s/ad%d_hoch.jpg",
									adPath, currentIndex), ctx);
				}
			} else {
				if (LayoutUtils.is16x9Display(ctx)) {
					didDownload = downloadImage(
							String.format("%s/ad%d_phone5.jpg", adPath,
									currentIndex), ctx);

				} else {
					didDownload = downloadImage(
							String.format("%s/ad%d_phone4.jpg", adPath,
									currentIndex), ctx);
				}
			}
			currentIndex++;
		} while (didDownload);
		
		// the loop ends on the first failed index, so more than one pass means at least one ad was downloaded
		if (currentIndex > 2) {
			SharedPrefsHelper.put(LAST_AD_DOWNLOAD_ATTEMPT, (int)(System.currentTimeMillis()/1000), ctx);
		}

	}

	/**
	 * Private, so the only instance is the one get() returns.
	 */
	private AdBackgroundSplashHelper() {
	}

	public static AdBackgroundSplashHelper get() {
		return instance;
	}

}
