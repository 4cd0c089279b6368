/*
 * Links content packs in the database to SKUs and works out which packs are usable. truncateID
 * reduces an ID to its last dot-separated part, which feeds both the SKU built by
 * convertInAppIDFRomDBToPlayStore and the LIKE queries that find a pack. allEnabledSKUs joins
 * bundled packs from AppConfig with purchases saved in shared preferences, and
 * contentPacksCondition turns the matching packs into an SQL filter.
 */
package de.ralsabex.tourenframework.app.contentpacks;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.helpers.AppConfig;
import de.ralsabex.tourenframework.app.helpers.SharedPrefsHelper;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class VarioHelper {

    public static boolean isVarioApp(Context ctx) {        
		return true;
	}
	
	public static List<ContentPack> getAllContentPacks(Context context) {
		DBHelper dbh = DBHelper.get(context);
		// COLLATE LOCALIZED is Android's locale-aware collation for sorting the names.
		Cursor c = dbh.getReadableDatabase().rawQuery("select cp.zInAppID, cp.zLocalizedName, cp.zDetails, cp.z_pk FROM zNLContentPack cp " +
		           	"ORDER BY cp.zLocalizedName COLLATE LOCALIZED", null);
		c.moveToFirst();
		// Returns null, not an empty list, when there are no packs.
		if (c.isAfterLast()) {
			c.close();
			return null;
		} else {
			List<ContentPack> ret = new LinkedList<ContentPack>();
			do {
				ContentPack cp = new ContentPack();
				cp.originalID = c.getString(0);
                cp.inAppID = convertInAppIDFRomDBToPlayStore(context, cp.originalID);
				cp.name = c.getString(1);
				cp.details = c.getString(2);
				cp.z_pk = c.getLong(3);
				// Blank details become a subject count, e.g. 7 subjects give "7 Touren".
				if (cp.details == null || cp.details.trim().length() == 0) {
					Cursor c1 = dbh.getReadableDatabase().rawQuery("SELECT COUNT(s.z_pk) FROM zNLSubject s WHERE s.zContentPack = " + cp.z_pk, null);
					c1.moveToFirst();
					if (!c1.isAfterLast()) {
						int count  = c1.getInt(0);
						cp.details = count + " Touren";
					}
					c1.close();
				}
				ret.add(cp);
			} while (c.moveToNext());
			c.close();
			return ret;
		}
	}

    public static String convertInAppIDFRomDBToPlayStore(Context context, String inAppIDFromDatabase) {
        // Example: "x.Donauradweg" truncates to "Donauradweg", lowercases to "donauradweg" and,
        // since '$' anchors at the end, becomes "donauradweg2" before the prefix is added.
        String ret = truncateID(inAppIDFromDatabase).toLowerCase().replaceAll("donauradweg$", "donauradweg2");
        return context.getResources().getString(R.string.in_app_prefix) + ret;
    }

    public static String truncateID(String inAppID) {
        // Without a dot lastIndexOf gives -1 and the whole ID is kept.
        String ret = inAppID.substring(inAppID.lastIndexOf('.') + 1);
        // Map known ID variants onto a common form
        ret = ret.replace("ElsassundVogesen", "Elsass").replace("donauradweg2", "donauradweg");
        return ret;
    }

    public static Collection<String> allEnabledSKUs(Context ctx) {
		Set<String> tmp = new HashSet<String>();
		NSArray freebies = (NSArray)AppConfig.get(ctx).get("enclosedContentPacks");
		if (freebies != null) {
			for (NSObject s : freebies.getArray()) {
				// Bundled IDs are converted like database IDs so they compare equal to
				// ContentPack.inAppID; stored purchases are added unchanged.
				tmp.add(convertInAppIDFRomDBToPlayStore(ctx, s.toString()));
			}
		}
		List<String> purchs = SharedPrefsHelper.getList("INAPP_PURCHASE_ITEM_LIST", ctx);
		if (purchs != null) {
			tmp.addAll(purchs);
		}
		// A new set on each call, so what a caller adds to it is not saved.
		return tmp;
	}

    public static String contentPacksCondition(Context ctx) {
		List<ContentPack> cps = VarioHelper.getAllContentPacks(ctx);
		Collection<String> enabledSKUs = VarioHelper.allEnabledSKUs(ctx);

		StringBuilder buf = new StringBuilder();
		if (cps != null) {
			for (ContentPack cp : cps) {
				if (enabledSKUs.contains(cp.inAppID)) {
					if (buf.length() > 0) {
						buf.append(",");
					}
					buf.append(cp.z_pk);
				}
			}
		}
		
		// Example: enabled packs with z_pk 3 and 5 give "zContentpack IN (3,5)"; none give "IN
		// ()", which SQLite accepts and which matches no row.
		return "zContentpack IN (" + buf + ")";
	}

    public static void unlockContentPack(Context ctx, String inAppID) {
        String truncatedInAppID = truncateID(inAppID);
        DBHelper dbh = DBHelper.get(ctx);
        Cursor c = dbh.sql("SELECT zLocalizedName FROM zNLContentPack WHERE zInAppID LIKE '%." + truncatedInAppID + "'");
        c.moveToFirst();
        // Only an ID matching exactly one pack is unlocked; zero or several matches are only
        // logged.
        if (c.getCount() == 1) {
            String locName = c.getString(0);
            // Mark all locations of this pack as bought
            dbh.getWritableDatabase().execSQL("UPDATE zNLGeoLocation SET zBought = 1 WHERE zContentPackLocalizedName = ?", new Object[]{locName});
            ContentPackContentDownloader.askToDownloadContentsForPack(ctx, truncatedInAppID, locName);
        } else if (c.getCount() > 1) {
            Log.e(null, "Too many contentpacks with ID ending in " + truncatedInAppID);
        } else {
            Log.e(null, "No contentpack with ID ending in " + truncatedInAppID);
        }
        c.close();
    }

}
