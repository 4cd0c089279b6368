/*
 * Fetches the list of data bundles from a remote property list, with a cached binary copy as
 * fallback, and turns each entry into a DataBundle with its local folder and purchase flag. The
 * selected bundle's name is kept in shared preferences. Selecting a bundle does one of two things:
 * it starts a download if the bundle's folder is missing, or it stores the name, restarts the main
 * menu and reinitialises the database. Lookups by name, ID, URL suffix or current path each call
 * getCurrentDataBundles again, so each one can block on network I/O. Static helpers resolve
 * pictures and database files inside the current bundle's folder.
 */
package de.ralsabex.tourenframework.app.datapacks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import de.ralsabex.tourenframework.app.helpers.AppConfig;
import de.ralsabex.tourenframework.app.helpers.DebugHelper;
import de.ralsabex.tourenframework.app.helpers.IOUtils;
import de.ralsabex.tourenframework.app.helpers.LayoutUtils;
import de.ralsabex.tourenframework.app.helpers.SharedPrefsHelper;
import de.ralsabex.tourenframework.app.helpers.ValueFormatter;
import de.ralsabex.tourenframework.app.helpers.WebDownloader;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;
import de.ralsabex.tourenframework.app.mainMenu.MainMenuActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataManager
{

	public static final boolean IS_DATABUNDLE_APP = false;
	
	private WeakReference<Context> ctx;

	/**
		Holds the application context through a weak reference.
	 */

	public DataManager(Context ctx)
	{
		// Storing the application context rather than the passed one keeps a caller's Activity
		// from being held through this object.
		this.ctx = new WeakReference<Context>(ctx.getApplicationContext());
	}

	/**
	 * Reads the index URL from the AppConfig key dataFileURL, parses the plist, caches it as
	 * data.plist in the cache dir and returns its databases array. Errors on the regular URL
	 * propagate to the caller.
	 */
	private NSArray downloadLatestDatabases() throws Exception
	{
		Context ctxt = ctx.get();
		NSDictionary dict;

		String urlString = ((NSString)AppConfig.get(ctxt).get("dataFileURL")).getContent();
		dict = null;
		if (DebugHelper.isDebuggable(ctxt))
		{
			// In debug builds, prefer the TESTING_ variant of the file if it is available
			// Get the path from the url
			int ix = urlString.lastIndexOf('/');
			// The testing URL prefixes the last path segment, e.g. a/b/data.plist becomes
			// a/b/TESTING_data.plist.
			String first = urlString.substring(0, ix);
			String last = urlString.substring(ix + 1);
			last = "TESTING_" + last;
			String url = first + "/" + last;
			try (InputStream in = new URL(url).openStream())
			{
				dict = (NSDictionary) PropertyListParser.parse(in);
			} catch (FileNotFoundException fnfe)
			{} catch (Exception e)
			{
				// Only errors other than a missing file are logged. In every failure case dict
				// stays null and the regular URL is tried next.
				Log.e(null, "problem while trying to download TESTING_ plist file",
						e);
			}
		}
		if (dict == null)
		{
			// Nothing is caught here, so a failure reaches getCurrentDataBundles, which then falls
			// back to the cache.
			try (InputStream in = new URL(urlString).openStream())
			{
				dict = (NSDictionary) PropertyListParser.parse(in);
			}
		}

		// Cache the dict
		if (ctxt != null)
		{
			// The cache is written in binary form; getCurrentDataBundles reads it back with
			// PropertyListParser.parse, which detects the format.
			PropertyListParser.saveAsBinary(dict,
					new File(ctxt.getCacheDir(), "data.plist"));
		}
		else
		{
			Log.w(null, "unable to cache data.plist due to null Context");
		}

		NSArray result = (NSArray)dict.get("databases");
		// The timestamp in seconds is recorded only for a non-empty list, so an empty or missing
		// databases array keeps the previous time.
		if ((result != null) && (result.count() > 0))
		{
			SharedPrefsHelper.put("lastDownloadedDataBundles",
					ValueFormatter.currentTimeSeconds(),
					ctx.get());
		}
		return result;
	}

	/**
	 * Returns null when neither the download nor the cache yields a databases array. Otherwise it
	 * returns one DataBundle per entry in server order, hidden ones included.
	 */
	public List<DataBundle> getCurrentDataBundles()
	{
		Context ctxt = ctx.get();
		NSArray databases;
		try
		{
			databases = this.downloadLatestDatabases();
		} catch (Exception e)
		{
			Log.w(null, "unable to download the data bundles, using the cached list", e);
			try
			{
				// An unreadable or missing cache file, or a null context, ends up in the catch and
				// returns null.
				databases = (NSArray)((NSDictionary)PropertyListParser.parse(
						new File(ctxt.getCacheDir(), "data.plist"))).get("databases");
			} catch (Exception e1)
			{
				return null;
			}
		}
		if (databases == null)
			return null;
		// Purchase state comes only from the locally stored INAPP_PURCHASE_ITEM_LIST, matched
		// against the lower-cased inAppID.
		List<String> purchasedIDs = SharedPrefsHelper.getList("INAPP_PURCHASE_ITEM_LIST", ctxt);
		List<DataBundle> result = new ArrayList<DataBundle>();
		for (NSObject o : databases.getArray())
		{
			DataBundle dbl = new DataBundle((NSDictionary)o);
			dbl.localPath = dirPathFromBundleName(dbl.name, ctxt);
			dbl.isPurchased = purchasedIDs.contains(dbl.inAppID);
			result.add(dbl);
		}
		return result;
	}

	public String currentDataBundleName()
	{
		// The stored name may no longer appear in the list, in which case the name-based lookups
		// return null.
		return SharedPrefsHelper.get("currentDataBundleName", ctx.get());
	}

	public void setCurrentDataBundleName(String dataBundleName)
	{
		// An unknown name yields null here, and setCurrentDataBundle then throws
		// NullPointerException.
		DataBundle dbl = this.dataBundleForName(dataBundleName);
		this.setCurrentDataBundle(dbl);
	}

	/**
	 * If the folder is missing, the bundle is only downloaded and its name is not stored. A null
	 * bundle throws. A downloaded bundle that differs from the current one is stored, the main
	 * menu is restarted and the database is reinitialised. Choosing the current, downloaded bundle
	 * does nothing.
	 */
	private void setCurrentDataBundle(DataBundle dbl)
	{
		if (dbl != null && !dbl.localPath.exists())
		{
			this.downloadAndUnzip(dbl.name);
		}
		else if (dbl == null)
		{
			throw new NullPointerException("null DataBundle not supported");
		}
		else if (!dbl.name.equals(this.currentDataBundleName()))
		{
			// Save the change of data pack
			SharedPrefsHelper.put("currentDataBundleName", dbl.name, ctx.get());
			// Restart the app
			Intent intent = new Intent(ctx.get(), MainMenuActivity.class);
			intent.putExtra("dontShowAd", true);
			// CLEAR_TOP removes activities above an existing main menu. NEW_TASK is needed because
			// startActivity runs on the application context.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Context ctxt = ctx.get();
			if (ctxt == null)
				throw new NullPointerException();
			ctxt.startActivity(intent);
			// Display a notice
			Toast.makeText(ctxt,
					Html.fromHtml("Das Datenpaket <b>" + dbl.name
							+ "</b> ist jetzt aktiv."), Toast.LENGTH_LONG).show();

			// Reinit the DB
			DBHelper.get(ctx.get()).reinitDatabase();
		}
	}

	/**
		Returns the URL-encoded bundle name, used as folder name for the bundle.
		@return null if the name cannot be encoded
	 */
	public String dataBundleNameToFolderName(NSString dbndlname)
	{
		String result = null;
		try
		{
			// Spaces become plus signs and other reserved characters are percent-encoded, e.g.
			// "Region Nord" becomes "Region+Nord". "UTF8" is an alias Java accepts for UTF-8.
			result = URLEncoder.encode(dbndlname.getContent(), "UTF8");
		} catch (UnsupportedEncodingException ex)
		{
			Log.e(null,
					"Unable to decode Datapack name: " + dbndlname, ex);
		}
		return result;
	}

	/**
	 * Linear, case-sensitive search over a freshly fetched list. With duplicate names the first
	 * one wins.
	 */
	public DataBundle dataBundleForName(String name)
	{
		List<DataBundle> dbls = this.getCurrentDataBundles();
		if (dbls != null)
		{
			for (DataBundle dbl : dbls)
			{
				if (dbl.name.equals(name))
					return dbl;
			}
		}
		return null;
	}
        
        /**
         * Same scan as dataBundleForName, by exact in-app ID.
         */
        public DataBundle dataBundleForID(String iaid)
	{
		List<DataBundle> dbls = this.getCurrentDataBundles();
		if (dbls == null)
			return null;
		for (DataBundle dbl : dbls)
		{
			if (dbl.inAppID.equals(iaid))
				return dbl;
		}
		return null;
	}
        
        /**
         * The first bundle whose url ends with the suffix wins, so an empty suffix matches the
         * first bundle.
         */
        public DataBundle dataBundleForURLSuffix(String urlSuffix)
	{
		List<DataBundle> dbls = this.getCurrentDataBundles();
		if (dbls == null)
			return null;
		for (DataBundle dbl : dbls)
		{
			if (dbl.url.endsWith(urlSuffix))
				return dbl;
		}
		return null;
	}

	public boolean isCurrentDatapackDownloaded()
	{
		DataBundle dbl = this.dataBundleForName(this.currentDataBundleName());
		// This checks isDirectory, while setCurrentDataBundle checks exists.
		return dbl.localPath.isDirectory();
	}

	/**
		Asynchronously download a data bundle
		@return id of the downloading (Download-Manager), -1 on failure
	 */
	public long downloadAndUnzip(String name)
	{
		// -1 is returned when the name is unknown, the URL is malformed or the download cannot be
		// started, since each case throws inside the try.
		long downloadId = -1;
		try
		{
			DataBundle dbl = this.dataBundleForName(name);
			URL url = new URL(dbl.url);
			CharSequence message = Html.fromHtml("Das Datenpaket <b>" + name
					+ "</b> wird heruntergeladen");
			Bundle params = new Bundle();
			// The bundle name travels with the download under the key dataBundleName.
			params.putString("dataBundleName", dbl.name);
			downloadId = WebDownloader.downloadAsync(message, url, params,
					ctx.get());
		} catch (Exception e)
		{
			Log.e(null, "Unable to download data bundle: " + name, e);
		}
		return downloadId;
	}

	/**
		Returns the local full path to the directory where the current data bundle is stored.
		@return result will be null if there is no bundle selected
	 */
	public File pathForCurrentDataBundle()
	{
		// The lookup needs the index from the network or the cache; without it, or with no stored
		// name, the result is null.
		DataBundle dbl = this.dataBundleForName(this.currentDataBundleName());
		return dbl == null ? null : dbl.localPath;
	}

	public File pathOfDatabaseFile()
	{
		// With no current bundle the parent is null, and the File is just Content.sqlite relative
		// to the working directory.
		return new File(pathForCurrentDataBundle(), "Content.sqlite");
	}

	public void showDatapackNagScreenIfAppropriate(final Context ctx)
	{
		// Uses the ctx parameter, not the stored context. Only the first listed bundle decides,
		// and nothing is shown if it is purchased or its folder exists.
		List<DataBundle> dbls = new DataManager(ctx).getCurrentDataBundles();
		if (dbls == null || dbls.size() == 0)
			return;
		final DataBundle first = dbls.get(0);
		if (first.isPurchased || first.localPath.exists())
			return;
		// Only display every 14 days
		// Debug: every 15 minutes
		int tNow = ValueFormatter.currentTimeSeconds();
		int tLast = SharedPrefsHelper.getInt("datapacks.nagscreen.lastShown", ctx, -1);
		final int secsPerDay = 60 * 60 * 24;
		int delta = 14 * secsPerDay;
		if (DebugHelper.isDebuggable(ctx))
			delta = 60 * 15;
		// tLast defaults to -1, so with a current clock the first check passes. Example: last
		// shown at 5,000,000 s and now 6,000,000 s gives a gap of 1,000,000 s. That is under the
		// 1,209,600 s release interval, so nothing is shown, but it is over the 900 s debug
		// interval.
		if (tNow - tLast > delta)
		{
			// The time is saved before the dialog appears, so a dismissed dialog still counts as
			// shown.
			SharedPrefsHelper.put("datapacks.nagscreen.lastShown", tNow, ctx);
			LayoutUtils.askYesNo(ctx, "Jetzt im Store: Die neuen Daten für den Gault Millau", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						final Intent intent = new Intent(ctx, DatapacksActivity.class);
						ctx.startActivity(intent);
					}
				}
			});
		}
	}

	public boolean isMonGourmetInAppID(final String inAppID)
	{
		// matches needs the whole string: x.mg_1234 matches, while x.mg_12 and x.mg_1234a do not.
		return inAppID.matches(".*\\.mg_[0-9]{4}");
	}

	public static File dirPathFromBundleName(String bundleName, Context ctx)
	{
		// Folders are named by IOUtils.normalizeFilename, not by dataBundleNameToFolderName.
		File file = new File(ctx.getFilesDir(), IOUtils.normalizeFilename(bundleName));
		return file;
	}

	/**
		Returns a drawable from the local folder, given its file name
		@param fileName e.g. aussteller.jpg
		@return null if the file cannot be read
	 */
	public static Drawable localDrawableForName(Context context, String fileName)
	{
		Drawable result = null;
		InputStream inputStream = null;
		try
		{
			inputStream = streamForName(context, fileName);
		}
		catch (IOException ex)
		{
			Log.e(null, "", ex);
		}

		if (inputStream != null)
		{
			// The stream is closed once decoded, and a null decode result is returned as is.
			result = Drawable.createFromStream(inputStream, fileName);
			try
			{
				inputStream.close();
			} catch (IOException ex)
			{} // the drawable is read already
		}
		return result;
	}

	/**
		Returns a stream from the local folder, given its file name.
		@param fileName e.g. aussteller.jpg
		@return null if unable to read the file
	 */
	public static InputStream streamForName(Context context, String fileName) throws IOException
	{
		InputStream result = null;
		if (fileName != null)
		{
			// Any case of .jpg or .png is kept; other names get .jpg appended, e.g. logo becomes
			// logo.jpg and logo.PNG stays.
			if (!fileName.toLowerCase().endsWith(".jpg") && !fileName.toLowerCase().endsWith(".png"))
			{
				fileName = fileName + ".jpg";
			}
			final File bundleDir = new DataManager(context).
					pathForCurrentDataBundle();
			// Tries pictures/ first, then thumbs/. Example: logo.jpg tries pictures/logo.jpg, then
			// thumbs/logo.jpg; thumbs/a.jpg tries pictures/thumbs/a.jpg, then thumbs/a.jpg.
			File picture = new File(bundleDir, "pictures/" + fileName);
			if (picture.isFile())
			{
				// The caller owns the returned stream and has to close it.
				result = new FileInputStream(picture);
			}
			else
			{
				if (!fileName.startsWith("thumbs/"))
				{
					fileName = "thumbs/" + fileName;
				}
				File thumb = new File(bundleDir, fileName);
				if (thumb.isFile())
				{
					result = new FileInputStream(thumb);
				}
			}
		}

		return result;
	}

	public static File getDatabasePath(String name, Context ctx)
	{
		final File bundleDir = new DataManager(ctx).
				pathForCurrentDataBundle();
		File database = new File(bundleDir, name);
		// Returns null when no file of that name exists in the current bundle's folder.
		if (!database.exists())
		{
			database = null;
		}
		return database;
	}

}
