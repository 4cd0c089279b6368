/*
 * Sets up and serves the app's SQLite content database as one shared helper, and keeps each
 * geolocation's distance from the user up to date. The first open, or an open with a higher
 * db_version resource, raises a flag through onCreate or onUpgrade. initializeDataBase then
 * overwrites the database file with the gzip asset bundled in the APK. It then marks the
 * geolocations of enclosed content packs as bought. The query helpers read subjects, attributes
 * and geolocations. updateLocation writes a distance value into every geolocation row.
 * lastUpdateLocation is static, so every instance shares it and reinitDatabase can recompute
 * distances after a fresh copy.
 */
package de.ralsabex.tourenframework.app.helpers.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.datapacks.DataManager;
import de.ralsabex.tourenframework.app.helpers.AppConfig;
import de.ralsabex.tourenframework.app.helpers.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

/**
 * DBHelper nimmt sich der Einrichtung der DB an
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * The single shared helper. It is volatile and written only inside the synchronized init, so
     * other threads see a fully set-up instance.
     */
    private static volatile DBHelper instance = null;
    // The Android's default system path of your application database.
    @SuppressLint("SdCardPath")
    private static String DB_DIR = "/data/data/de.ralsabex.tourenframework.app/databases/";
    private static String DB_NAME = "Content.sqlite";
    private static String COPIED_BUNDLED_DB_PATH = DB_DIR + DB_NAME;
    private static String OLD_DB_PATH = DB_DIR + "old_" + DB_NAME;
    /**
     * The location from the last complete distance pass. It stays null until one pass succeeds,
     * and it is the reference point for the 5 metre limit.
     */
    private static Location lastUpdateLocation;
    private final Context myContext;
    /**
     * Set by the onCreate and onUpgrade callbacks while getWritableDatabase opens the file, and
     * read right after that open in initializeDataBase.
     */
    private boolean createDatabase = false;
    private boolean upgradeDatabase = false;

    /**
     * Always builds a new helper and replaces any earlier one, then runs the copy check at once.
     */
    public static synchronized DBHelper init(Context context) {
        instance = new DBHelper(context.getApplicationContext());
        instance.initializeDataBase();
        return instance;
    }

    /**
     * Creates the helper on first use only, so later callers get the same instance whatever
     * Context they pass.
     */
    public static synchronized DBHelper get(Context context) {
        if (instance == null)
            DBHelper.init(context);
        return instance;
    }

    private static int getVersionNumber(Context c) {
        return c.getResources().getInteger(R.integer.db_version);
    }

    /**
     * Returns the value from the first matching row only, or null when no attribute has that
     * subject and name.
     */
    public String getAttributeValue(String attName, String subjectID) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT a.zValue FROM zNLAttribute a WHERE a.zSubject = ? AND a.zAttName = ?",
                new String[]{subjectID, attName});
        c.moveToFirst();
        String s = null;
        if (!c.isAfterLast()) {
            s = c.getString(0);
        }
        c.close();
        return s;
    }

    /**
     * Runs any read query with bound arguments. The caller owns the returned cursor and must close
     * it.
     */
    public Cursor sql(String sql, String... args) {
        return this.getReadableDatabase().rawQuery(sql, args);
    }

    /**
     * DB wird einmalig erstellt
     */
    public void initializeDataBase() {
        // Opening the database is what fires onCreate or onUpgrade, so this call has to come
        // before the flags are checked.
        getWritableDatabase();
        if (createDatabase) {
            try {
                copyDataBase();
            } catch (IOException e) {
                // A failed copy throws an Error instead of a checked exception, so setup stops
                // rather than going on with an empty or partial database.
                throw new Error("Error copying database", e);
            }
            androidifyDatabase();
        } else if (upgradeDatabase) {
            try {
                copyDataBase();
            } catch (IOException e) {
                throw new Error("Error copying database", e);
            }
            androidifyDatabase();
        }
    }

    /**
     * For each in-app ID listed under enclosedContentPacks in AppConfig, looks up that pack's
     * localized name and sets zBought = 1 on every geolocation stored under that name.
     */
    private void androidifyDatabase() {
        Log.i(null, "New database copied, androidifying...");
        SQLiteDatabase writableDB = getWritableDatabase();
        NSArray freebies = (NSArray) AppConfig.get(myContext).get("enclosedContentPacks");
        if (freebies != null) {
            for (NSObject s : freebies.getArray()) {
                String inAppID = s.toString();
                Cursor c = this.sql("SELECT zLocalizedName FROM zNLContentPack WHERE zInAppID = ?", inAppID);
                c.moveToFirst();
                if (!c.isAfterLast()) {
                    String locName = c.getString(0);
                    writableDB.execSQL("UPDATE zNLGeoLocation SET zBought = 1 WHERE zContentPackLocalizedName = ?",
                            new Object[]{locName});
                } else {
                    // An ID with no matching content pack is only logged, and the loop goes on
                    // with the next ID.
                    Log.e(null, "unable to find content pack with inAppID " + inAppID);
                }
                c.close();
            }
        }
        Log.i(null, "androidification of new database complete.");

    }

    /**
     * Copies our database from the bundle asset to the app sandbox so it can be used.
     *
     */
    private void copyDataBase() throws IOException {
        // Closes the open connection first, so the file is not in use while the asset is written
        // over it.
        close();

        // The bundled database is stored as a gzip stream named Content.sqlite.gz.mp3, and it is
        // decompressed as it is copied.
        GZIPInputStream zipInputStream = new GZIPInputStream(myContext.getAssets().open(DB_NAME + ".gz.mp3"));

        // Open the database file as the output stream
        OutputStream myOutput = new FileOutputStream(COPIED_BUNDLED_DB_PATH);

        FileHelper.copyFile(zipInputStream, myOutput);

        // Opens the new file and closes it again right away, so the next getWritableDatabase call
        // starts from the copied file.
        getWritableDatabase().close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates no tables here. It only flags that the bundled file must be copied in.
        createDatabase = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both versions are ignored, so any version change leads to a full replacement of the
        // file.
        upgradeDatabase = true;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    private DBHelper(Context context) {
        super(context, DB_NAME, null, getVersionNumber(context));
        myContext = context.getApplicationContext();
        // Resets the static paths from this context. The copy target is whatever the context
        // reports as the database path for Content.sqlite.
        DB_DIR = myContext.getFilesDir().getPath() + "/data/de.ralsabex.tourenframework.app/databases/";
        COPIED_BUNDLED_DB_PATH = myContext.getDatabasePath(DB_NAME).getAbsolutePath();
        OLD_DB_PATH = DB_DIR + "old_" + DB_NAME;
    }

    public Cursor getGeolocs(long[] subjectIDs) {
        StringBuilder buf = new StringBuilder();
        for (long sid : subjectIDs) {
            buf.append(sid);
            buf.append(",");
        }
        // Drops the trailing comma. For example, {3, 7} builds "3,7," and ends up as "3,7".
        // Math.max keeps the length at 0 for an empty array.
        buf.setLength(Math.max(0, buf.length() - 1));
        Cursor c = getReadableDatabase().rawQuery("select l.ZLATITUDE, l.ZLONGITUDE, s.Z_PK from " +
                "ZNLSUBJECT s, ZNLGEOLOCATION l where " +
                "s.Z_PK in (" + buf.toString() + ") " +
                "and l.Z_PK = s.ZLOCATION", null);
        c.moveToFirst();
        // A query with no rows closes its cursor and returns null. Otherwise the caller gets a
        // cursor already on its first row and must close it.
        if (c.isAfterLast()) {
            c.close();
            return null;
        }
        return c;
    }

    public Cursor getAllGeolocs() {
        Cursor c = getReadableDatabase().rawQuery("select l.ZLATITUDE, l.ZLONGITUDE, s.Z_PK from " +
                "ZNLSUBJECT s, ZNLGEOLOCATION l where " +
                "l.Z_PK = s.ZLOCATION", null);
        c.moveToFirst();
        if (c.isAfterLast()) {
            c.close();
            return null;
        }
        return c;
    }

    public void updateLocation(Location location) {
        this.updateLocation(location, false);
    }

    /**
     * With forceUpdate set, the 5 metre limit is skipped. This lets reinitDatabase refill
     * distances in a freshly copied file even when the user has not moved.
     */
    private void updateLocation(Location location, boolean forceUpdate) {
        if (location == null) return;

        // early return for not updating on every location change, but only every 5 metres
        if (lastUpdateLocation != null && location.distanceTo(lastUpdateLocation) < 5 && !forceUpdate) return;

        Cursor c = getReadableDatabase().rawQuery(
                " select l.Z_PK, l.ZLATITUDE, l.ZLONGITUDE from ZNLGEOLOCATION l ", null);
        // Writes all distances (in metres, from Location.distanceTo) in one transaction, so an
        // exception rolls back the whole pass.
        getWritableDatabase().beginTransaction();
        try {
            while (c.moveToNext()) {
                Location l = new Location(location.getProvider());
                l.setLatitude(c.getDouble(1));
                l.setLongitude(c.getDouble(2));
                float distance = l.distanceTo(location);
                getWritableDatabase().execSQL(
                        " update ZNLGEOLOCATION " +
                                " set ZDISTANCEFROMCURRENTLOCATION = ? " +
                                " where Z_PK = ?",
                        new String[]{String.valueOf(distance), c.getString(0)}
                );
            }
            getWritableDatabase().setTransactionSuccessful();
            // Stored only once the transaction is marked successful, so a failed pass does not
            // move the reference point.
            lastUpdateLocation = location;
        } finally {
            getWritableDatabase().endTransaction();
            c.close();
        }


    }

    public ArrayList<String> relatedSubjectIDsForID(String subjectID) {
        String q = "SELECT reflexive FROM z_8relatedsubjects where z_8relatedsubjects = ?";
        Cursor c = getReadableDatabase().rawQuery(q, new String[]{subjectID});

        ArrayList<String> ret = null;
        // Returns null, not an empty list, when the subject has no related IDs.
        if (c != null && c.getCount() > 0) {
            ret = new ArrayList<String>();
            while (c.moveToNext()) {
                ret.add(c.getString(0));
            }
        }
        c.close();
        return ret;


    }

    public int subjectTypeForID(String subjectID) {
        String s = propertyValueForID(subjectID, "zSubjectType");
        // Gives -1 when the subject or its value is missing. A value that is not numeric makes
        // parseInt throw NumberFormatException.
        return (s == null) ? -1 : Integer.parseInt(s);
    }

    public String propertyValueForID(String subjectID, String sqliteFieldName) {
        // The field name is pasted into the SQL text as given, so it must be a real column name of
        // zNLSubject. Only the ID is bound as a parameter.
        String q = "SELECT s." + sqliteFieldName + " FROM zNLSubject s where s.z_pk = ?";
        Cursor c = getReadableDatabase().rawQuery(q, new String[]{subjectID});

        String string = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            string = c.getString(0);
        }
        c.close();
        return string;
    }

    @Override
    protected File getDatabasePath(String dbName) {
        // Prefers a database file provided by DataManager and falls back to the context's default
        // path when there is none or the file does not exist.
        File ret = DataManager.getDatabasePath(dbName, myContext);
        if (ret == null || !ret.exists()) {
            ret = myContext.getDatabasePath(dbName);
        }
        return ret;
    }

    // reinstalls the bundled db and recomputes the distances for the last known location
    public void reinitDatabase() {
        close();
        initializeDataBase();
        // Passes the stored location with force, so the distance pass runs even when no location
        // has been recorded yet. In that case updateLocation returns at once on null.
        updateLocation(lastUpdateLocation, true);
    }


}
