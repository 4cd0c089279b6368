/*
 * Static debugging helpers. They check the debuggable flag and dump the logcat buffer into a gzip
 * file in a fixed directory on external storage. They also install a default uncaught-exception
 * handler that writes such a dump and then delegates to the previous handler.
 */
package de.ralsabex.tourenframework.app.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Calendar;
import java.util.zip.GZIPOutputStream;

public class DebugHelper {

    public static boolean isDebuggable(Context ctx) {
        boolean debuggable = false;

        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            // Bitmask test: the result is true only when the FLAG_DEBUGGABLE bit is set in the
            // manifest flags.
            debuggable = (0 != (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(null, "", ex);
        }
        return debuggable;
    }

    public static File logToFile() {
        File file = null;
        GZIPOutputStream zOut;
        try {
            // The file name is built from the current time as yy-mm-dd-HH:MM:SS.log.gz, so two
            // dumps within the same second share a name.
            file = new File(logFilesDirectory(), String.format("%1$ty-%1$tm-%1$td-%1$tT.log.gz", Calendar.getInstance()));
            zOut = new GZIPOutputStream(new FileOutputStream(file));
            // "-d" dumps the current buffer and exits, so the copy below ends. "*:V" includes
            // every tag at verbose level.
            Process process = Runtime.getRuntime().exec("logcat -d *:V");
            FileHelper.copyFile(process.getInputStream(), zOut);
            zOut.close();
        } catch (IOException e) {
            Log.e(null, "Unable to store log to file!", e);
            // Callers treat a null return as failure.
            file = null;
        }
        return file;
    }
    
    public static File logFilesDirectory() {
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard.getAbsolutePath() 
                          + "/.TourenAppDebug");
        // The result of mkdirs is not checked, so the path is returned even if the directory could
        // not be created.
        dir.mkdirs();
        return dir;
    }
    
    public static void installUncaughtExceptionHandler(final Context appContext) {
        // The previous handler is captured before it is replaced, so the chain can continue to it
        // afterwards.
        final UncaughtExceptionHandler oldDefault = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e("Uncaught exception", "Uncaught exception", ex);
                logToFile();
                // Delegating keeps the platform's normal crash handling after the log file is
                // written.
                oldDefault.uncaughtException(thread, ex);
            }
        });
    }
}
