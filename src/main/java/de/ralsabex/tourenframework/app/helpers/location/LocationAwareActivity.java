/*
 * Base activity that listens to the GPS and network providers only between onResume and onPause.
 * It keeps each fix in the field and passes it to DBHelper.updateLocation. currentLocation serves
 * the latest fix, or before the first update the providers' last known position. Subclasses turn
 * on the Play services availability dialog by overriding shouldShowPlayServicesErrorDialog.
 */
package de.ralsabex.tourenframework.app.helpers.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import de.ralsabex.tourenframework.app.BaseActivity;
import de.ralsabex.tourenframework.app.helpers.LayoutUtils;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;

/**
 * Follows the device location while resumed. Each new location updates the distances in the
 * database.
 */
public class LocationAwareActivity extends BaseActivity implements LocationListener {

	/**
	 * The order decides priority: GPS is asked first for updates and for the last-known fallback.
	 */
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private Location location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (shouldShowPlayServicesErrorDialog()) {
			int result = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this);
			if (result != ConnectionResult.SUCCESS)
				LayoutUtils.showDialog(this, LocationServiceErrorMessages.getErrorString(this, result));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocationManager lm = locationManager();
		for (String provider : PROVIDERS) {
			// Each provider is handled on its own, so a disabled provider or missing permission
			// skips only that one. A minimum distance of 0 makes updates depend on the interval
			// alone.
			try {
				if (lm.isProviderEnabled(provider))
					lm.requestLocationUpdates(provider, LocationUtils.UPDATE_INTERVAL_IN_MILLISECONDS, 0, this);
			} catch (SecurityException e) {
				Log.w(LocationUtils.APPTAG, "no permission for " + provider, e);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing the listener here stops updates, and the database writes they cause, while the
		// screen is not in front.
		locationManager().removeUpdates(this);
	}

	/**
	 * Play services are checked only when this returns true.
	 */
	protected boolean shouldShowPlayServicesErrorDialog() {
		return false;
	}

	/**
	 * The last location received, else the last known one of the providers, else null.
	 */
	public Location currentLocation() {
		// The fallback is not stored in the field, so every call asks the providers again until a
		// real update arrives.
		if (location == null) {
			for (String provider : PROVIDERS) {
				try {
					Location l = locationManager().getLastKnownLocation(provider);
					if (l != null)
						return l;
				} catch (SecurityException e) {
					Log.w(LocationUtils.APPTAG, "no permission for " + provider, e);
				}
			}
		}
		return location;
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		DBHelper.get(this).updateLocation(location);
	}

	private LocationManager locationManager() {
		return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}
}
