package de.ralsabex.tourenframework.app.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {
	
	public static enum ConnectionResult { WIFI, MOBILE, DISCONNECTED }

	/**
	 * This checks if we have a mobile connection, or, if we do not,
	 * if there is a WIFI connection. If neither is available, we call it out.
	 * A 'null' android context will return DISCONNECTED.
	 * @return a value from the Connection enumeration indicating what kind of connection we have open.
	 */
	public static ConnectionResult currentConnection(Context ctx) {
		// If no context, then no connectivity
		if(ctx == null) {
			return ConnectionResult.DISCONNECTED;
		}

		// No connectivity service counts as disconnected.
		ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(conMan == null) {
			return ConnectionResult.DISCONNECTED;
		}

		// Check for mobile connection first
		NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Mobile is checked first, so MOBILE is returned when both mobile and WiFi are connected.
		if ((mobile != null) && (mobile.getState() == NetworkInfo.State.CONNECTED)) {
			return ConnectionResult.MOBILE;
		} else {
			// Then check for a wifi connection
			if((wifi != null) && (wifi.getState() == NetworkInfo.State.CONNECTED)) {
				return ConnectionResult.WIFI;
			} else {
				// No wifi or mobile connection
				return ConnectionResult.DISCONNECTED;
			}
		}
	}
}
