package de.ralsabex.tourenframework.app.helpers.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	@Test
	public void firstStartCopiesBundledDatabaseWithEnclosedPackBought() {
		Cursor c = DBHelper.init(RuntimeEnvironment.getApplication()).sql(
				"SELECT ZCONTENTPACKLOCALIZEDNAME, COUNT(*), SUM(ZBOUGHT) FROM ZNLGEOLOCATION GROUP BY 1 ORDER BY 1");
		StringBuilder packs = new StringBuilder();
		while (c.moveToNext())
			packs.append(c.getString(0)).append(' ').append(c.getInt(1)).append(' ').append(c.getInt(2)).append('\n');
		assertEquals("Chiemgau & Chiemsee 7 0\nDonauradweg Bayern 8 0\nNaturpark Altmühltal 7 7\n", packs.toString());
	}

	@Test
	public void noSubjectIdsGiveNoGeolocs() {
		assertNull(DBHelper.init(RuntimeEnvironment.getApplication()).getGeolocs(new long[0]));
	}
}
