/*
 * Checks how VarioHelper turns the pack IDs stored in the database into store SKUs, how it cuts an
 * ID down to a short key, and which SKUs count as enabled. The second test seeds a stored purchase
 * list and an extra zNLContentPack row directly, unlocks by SKU, then counts the bought locations.
 * It deletes its row at the end, so the shared database is left as bundled.
 */
package de.ralsabex.tourenframework.app.contentpacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import de.ralsabex.tourenframework.app.helpers.SharedPrefsHelper;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class VarioHelperTest {

	private static final String PREFIX = "de.talmelix.fahrradguide.bayern.";

	@Test
	public void databaseIDsBecomeStoreSKUs() {
		Context ctx = RuntimeEnvironment.getApplication();
		// The last dot-separated segment is lowercased and put after PREFIX:
		// "de.talmelix.tourenpack.Chiemgau" becomes PREFIX + "chiemgau".
		assertEquals(PREFIX + "chiemgau", VarioHelper.convertInAppIDFRomDBToPlayStore(ctx, "de.talmelix.tourenpack.Chiemgau"));
		// the donauradweg pack is sold as donauradweg2, and both forms truncate to donauradweg
		assertEquals(PREFIX + "donauradweg2", VarioHelper.convertInAppIDFRomDBToPlayStore(ctx, "de.talmelix.tourenpack.donauradweg"));
		assertEquals(PREFIX + "donauradweg2", VarioHelper.convertInAppIDFRomDBToPlayStore(ctx, "x.donauradweg2"));
		assertEquals("donauradweg", VarioHelper.truncateID(PREFIX + "donauradweg2"));
		// truncateID keeps only the leading part, "ElsassundVogesen" giving "Elsass". An ID
		// without dots comes back unchanged.
		assertEquals("Elsass", VarioHelper.truncateID("de.x.ElsassundVogesen"));
		assertEquals("Chiemgau", VarioHelper.truncateID("Chiemgau"));
	}

	@Test
	public void enabledSKUsAndTheUnlockOfExactlyOnePack() {
		Context ctx = RuntimeEnvironment.getApplication();
		DBHelper db = DBHelper.init(ctx);
		// the enclosed pack, then also the stored purchases
		assertEquals(new HashSet<>(Arrays.asList(PREFIX + "altmuehltal")), new HashSet<>(VarioHelper.allEnabledSKUs(ctx)));
		// allEnabledSKUs merges the list stored under this preferences key with the enclosed pack.
		// Both sides are compared as sets because the order isn't asserted.
		SharedPrefsHelper.put("INAPP_PURCHASE_ITEM_LIST", Arrays.asList(PREFIX + "chiemgau"), ctx);
		assertEquals(new HashSet<>(Arrays.asList(PREFIX + "altmuehltal", PREFIX + "chiemgau")),
				new HashSet<>(VarioHelper.allEnabledSKUs(ctx)));

		// no pack, or more than one pack, with that ID ending: nothing is unlocked
		VarioHelper.unlockContentPack(ctx, PREFIX + "allgaeu");
		// Row 9 gives a second pack whose ID also ends in Chiemgau. The unlock below then finds
		// two matches and must change nothing.
		db.getWritableDatabase().execSQL("INSERT INTO zNLContentPack (z_pk, zInAppID, zLocalizedName) VALUES (?, ?, ?)",
				new Object[] { 9, "de.other.Chiemgau", "Chiemgau Süd" });
		VarioHelper.unlockContentPack(ctx, PREFIX + "chiemgau");
		// Only zBought = 1 rows are counted, so neither refused unlock may have marked a location.
		Cursor c = db.sql("SELECT COUNT(*) FROM zNLGeoLocation WHERE zBought = 1");
		c.moveToFirst();
		assertEquals(7, c.getInt(0)); // the enclosed pack's places only
		c.close();
		// The refused unlocks show no dialog either.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Removing row 9 restores the bundled table for any later test that reuses the same
		// database.
		db.getWritableDatabase().execSQL("DELETE FROM zNLContentPack WHERE z_pk = ?", new Object[] { 9 });
	}
}
