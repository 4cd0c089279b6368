/*
 * Downloads and unpacks offline map tiles for a content pack into the "tiles" cache directory, and
 * tells whether a pack's tiles are present. A pack counts as downloaded when an entry named after
 * its converted localized name exists there, and the download is skipped in that case. The
 * download must run off the main thread and reports progress to a dialog supplied by the caller.
 */
package de.ralsabex.tourenframework.app.map;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import de.ralsabex.tourenframework.app.helpers.AppConfig;
import de.ralsabex.tourenframework.app.helpers.FileHelper;
import de.ralsabex.tourenframework.app.helpers.IOUtils;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class OfflineTileDownloader 
{
    public static boolean downloadOfflineTiles(Context ctx, String cpLocalizedName, ProgressDialog progressDialog) 
    {
    	// On the main thread this throws at once, before any network access.
    	if (Looper.getMainLooper() == Looper.myLooper()) {
    		throw new NetworkOnMainThreadException();
    	}
    	
    	boolean result = false;
    	
    	// Tiles that are already present return false, the same result as a failed download.
    	if (!hasDownloadedTilesForPack(ctx, cpLocalizedName)) {
	    	String zipFileName = convertName(cpLocalizedName) + ".tiles.zip";
		
	    	File outfile = new File(FileHelper.cacheDir(ctx, "tiles"), zipFileName);
	    	String fileURL = AppConfig.getAdditionalResourcesWebserverPath(ctx) + "/maptiles/" + zipFileName;
	    	try {
	    		URL url = new URL(fileURL);
		    	URLConnection conection = url.openConnection();
		    	conection.connect();
		    	// this will be useful so that you can show a tipical 0-100% progress bar
		    	int lenghtOfFile = conection.getContentLength();
		        // grow the progress maximum by the download size in MB
		        progressDialog.setMax(progressDialog.getMax() + lenghtOfFile / 1048576);
		    	
		        InputStream input = new BufferedInputStream(url.openStream());
		    	// Unzips straight from the network stream into the cache directory, updating the
		    	// dialog as it goes.
		    	IOUtils.unzipStream(input, FileHelper.cacheDir(ctx, "tiles"), progressDialog);

		    	result = true;
	    	} 
	    	catch (IOException ex)
	    	{
	    		Log.e("OfflineTileDownloader", "unable to download " + zipFileName, ex);
	    	}
	    	
	        // delete so that you can recover space
	    	if (!outfile.delete())
	    		outfile.deleteOnExit();
    	} 

    	return result;
    }
    
    public static boolean hasDownloadedTilesForPack(Context ctx, int cpZ_PK)
    {
        // Resolves the pack key to its localized name; an unknown key yields false.
        Cursor c = DBHelper.get(ctx).sql("SELECT c.zLocalizedName FROM zNLContentPack c WHERE c.z_pk = " + cpZ_PK);  
        c.moveToFirst();
        boolean ret = false;
        if (!c.isAfterLast()) {        	
        	ret = hasDownloadedTilesForPack(ctx, c.getString(0));
        }
        c.close();
        return ret;
    }
    
    public static boolean hasDownloadedTilesForPack(Context ctx, String cpLocalizedName)
    {
    	return new File(FileHelper.cacheDir(ctx, "tiles"), convertName(cpLocalizedName)).exists();
    }
    
    private static String convertName(String cpLocalizedName)
    {
    	// Each character outside the class A-z or 0-9 becomes a hyphen, so "Tour Nord" becomes
    	// "Tour-Nord".
    	return cpLocalizedName.replaceAll("[^A-z0-9]", "-");
    }
    

}
