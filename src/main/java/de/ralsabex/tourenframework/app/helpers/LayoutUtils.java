package de.ralsabex.tourenframework.app.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

public class LayoutUtils {

    /**
     * Checks screen size and density of the device to decide whether it
     * is a tablet or not.
     * @return a boolean value indicates if the current device is tablet or not
     */
    public static boolean isTabletDevice(Context activityContext) {
        // Verifies if the Generalized Size of the device is XLARGE to be
        // considered a Tablet
        boolean xlarge = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE);

        // If XLarge, checks if the Generalized Density is at least MDPI
        // (160dpi)
        if (xlarge) {
            // Reached only for XLARGE screens, and there the context must be an Activity or the
            // cast throws.
            DisplayMetrics metrics = new DisplayMetrics();
            Activity activity = (Activity) activityContext;
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // MDPI=160, DEFAULT=160, DENSITY_HIGH=240, DENSITY_MEDIUM=160,
            // DENSITY_TV=213, DENSITY_XHIGH=320
            if (metrics.densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {

                return true;
            }
        }
        return false;
    }

	/**
	 * Returns true if the ratio of the physical screen sides is greater than 1.57.
	 */
	public static boolean is16x9Display(Context ctx) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		// Sides in physical inches. 1080x1920 at 480 dpi gives 2.25 x 4.0 in, ratio 1.78, so true.
		// 16:10 (1.6) is also true, and 4:3 (1.33) is false.
		float wi = metrics.widthPixels/(float)metrics.xdpi;
		float hi = metrics.heightPixels/(float)metrics.ydpi;
		boolean ret = false;
		float ratio = Math.max(wi,hi)/Math.min(wi,hi);
		if (ratio > 1.57) {
			ret = true;
		}
		return ret;
	}


	public static void askYesNo(final Context ctx, final CharSequence message, final DialogInterface.OnClickListener YESlistener) {
		runOnUIThread(ctx, new Runnable() {
			@Override
			public void run() {
				// No listener for "Nein", so it only closes the dialog.
				askYesNo_(ctx, message, YESlistener, null);
			}
		});
	}

	private static void askYesNo_(Context ctx, CharSequence message, DialogInterface.OnClickListener YESlistener, DialogInterface.OnClickListener NOlistener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(message).setPositiveButton("Ja", YESlistener).setNegativeButton("Nein", NOlistener).show();
	}

	/**
	 * Show a message to the user
	 */
	public static void showDialog(final Context ctx, final CharSequence message) {
		if(ctx != null) {
			// An application context cannot host an AlertDialog, so it falls back to a long toast.
			// A null context shows nothing.
			if (ctx == ctx.getApplicationContext()) {
				toastL(ctx, message);
			} else {
				runOnUIThread(ctx, new Runnable() {
					@Override
					public void run() {
						showDialog_(ctx, message);
					}
				});
			}
		}
	}

	private static void showDialog_(Context ctx, CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(message).setPositiveButton("OK", null).show();
	}

	public static DisplayMetrics getRealMetrics(Context ctx) {
		WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// API 14–16 read the raw size through reflection. On failure the getMetrics values stay.
		// Density fields are never changed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				metrics.widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
				metrics.heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
			} catch (Exception ignored) {}
		}
		// API 17+ use the real size, including system decorations.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				Point realSize = new Point();
				Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
				metrics.widthPixels = realSize.x;
				metrics.heightPixels = realSize.y;
			} catch (Exception ignored) {}
		}
		return metrics;
	}


	/**
	 * We must record the top of the top-most entry else
	 * the list will rotate to its initial position.
	 * (restoring firstVisibleItem only brings partial success
	 *    - the list would still be rotating by one pixel each time
	 *    orientation changes)
	 */
	public static void setAdapterAndRestoreScrollPosition(ListView listView, ListAdapter adapter) {
		// Position and pixel offset are read before setAdapter resets the list.
		int savedPosition = listView.getFirstVisiblePosition();
		View firstVisibleView = listView.getChildAt(0);
		// An empty list restores to offset 0.
		int top = (firstVisibleView == null) ? 0 : firstVisibleView.getTop();
		listView.setAdapter(adapter);
		if (savedPosition >= 0) {
			listView.setSelectionFromTop(savedPosition, top);
		}
	}

	/**
	 * Ensures the given runnable runs on the UI thread.
	 */
	public static void runOnUIThread(Context ctx, Runnable r) {
	    // Off the main thread the runnable runs later, asynchronously. On it, the runnable runs
	    // immediately.
	    if (Looper.getMainLooper() != Looper.myLooper()) {
	    	// not on the main thread: post the runnable to the main looper
            Handler mainHandler = new Handler(ctx.getMainLooper());
            mainHandler.post(r);
	    } else {
	    	r.run();
	    }
	}

	public static void toastL(final Context ctx, final CharSequence message) {
		toast(ctx, message, Toast.LENGTH_LONG);
	}

	public static void toastS(final Context ctx, final CharSequence message) {
		toast(ctx, message, Toast.LENGTH_SHORT);
	}

	private static void toast(final Context ctx, final CharSequence message, final int length) {
		// Posted to the UI thread so toasts can be requested from background threads.
		runOnUIThread(ctx, new Runnable() {

			@Override
			public void run() {
				Toast.makeText(ctx, message, length).show();
			}
		});
	}

}
