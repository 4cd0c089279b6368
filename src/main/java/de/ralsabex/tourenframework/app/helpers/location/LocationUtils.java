/*
 * Holds the shared constants for location updates and preferences, and is never instantiated or
 * changed. The update interval works out to 1000 × 5 = 5000 milliseconds. The fast ceiling works
 * out to 1000 × 1 = 1000 milliseconds. Because the products are computed as int and then widened
 * to long, changing the seconds values keeps the same arithmetic. The preference name and key tie
 * the "updates requested" flag to one shared preferences file.
 */
package de.ralsabex.tourenframework.app.helpers.location;

/**
 * Defines app-wide constants and utilities
 */
public final class LocationUtils {

    // Debugging tag for the application
    public static final String APPTAG = "TourenFramework";

    // Constants for location update parameters
    public static final int MILLISECONDS_PER_SECOND = 1000;

    // The update interval
    public static final int UPDATE_INTERVAL_IN_SECONDS = 5;

    // A fast interval ceiling
    public static final int FAST_CEILING_IN_SECONDS = 1;

    // Update interval in milliseconds
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS =
            MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;

    // A fast ceiling of update intervals, used when the app is visible
    public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS =
            MILLISECONDS_PER_SECOND * FAST_CEILING_IN_SECONDS;

    // Create an empty string for initializing strings
    public static final String EMPTY_STRING = "";

    // Shared Preferences repository name
    public static final String SHARED_PREFERENCES =
            "de.ralsabex.TourenFramework";

    // Key for storing the "updates requested" flag in shared preferences
    public static final String KEY_UPDATES_REQUESTED =
            "de.ralsabex.TourenFramework.KEY_UPDATES_REQUESTED";

    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
}
