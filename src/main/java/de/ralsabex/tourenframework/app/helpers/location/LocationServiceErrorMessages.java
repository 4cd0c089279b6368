/*
 * Turns a Google Play services ConnectionResult error code into a localized message for the user,
 * picking a string resource for each known code. Any other code gets the generic unknown-error
 * string, so a non-null message always comes back as long as the resources exist. The class holds
 * no state and has a private constructor, so it is used only through its static method.
 */
package de.ralsabex.tourenframework.app.helpers.location;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.ConnectionResult;

import de.talmelix.fahrradguide.bayern.R;

public class LocationServiceErrorMessages {

    private LocationServiceErrorMessages() {}
    
    //Maps error codes to user-readable string
    public static String getErrorString(Context context, int errorCode) {
    	// Every case, the default included, assigns this value before the break, so it is always
    	// set when the switch ends.
    	String errorString;
        Resources mResources = context.getResources();
        switch (errorCode) {
            case ConnectionResult.DEVELOPER_ERROR:
                errorString = mResources.getString(R.string.connection_error_misconfigured);
                break;
            case ConnectionResult.INTERNAL_ERROR:
                errorString = mResources.getString(R.string.connection_error_internal);
                break;
            case ConnectionResult.INVALID_ACCOUNT:
                errorString = mResources.getString(R.string.connection_error_invalid_account);
                break;
            case ConnectionResult.LICENSE_CHECK_FAILED:
                errorString = mResources.getString(R.string.connection_error_license_check_failed);
                break;
            case ConnectionResult.NETWORK_ERROR:
                errorString = mResources.getString(R.string.connection_error_network);
                break;
            case ConnectionResult.SERVICE_DISABLED:
                errorString = mResources.getString(R.string.connection_error_disabled);
                break;
            case ConnectionResult.SERVICE_INVALID:
                errorString = mResources.getString(R.string.connection_error_invalid);
                break;
            case ConnectionResult.SERVICE_MISSING:
                errorString = mResources.getString(R.string.connection_error_missing);
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                errorString = mResources.getString(R.string.connection_error_outdated);
                break;
            case ConnectionResult.SIGN_IN_REQUIRED:
                errorString = mResources.getString(R.string.connection_error_sign_in_required);
                break;
            case ConnectionResult.RESOLUTION_REQUIRED:
            	errorString = mResources.getString(R.string.connection_error_needs_resolution);
            	break;
            default:
                errorString = mResources.getString(R.string.connection_error_unknown);
                break;
        }
        return errorString;
    }
}
