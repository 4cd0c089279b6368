/*
 * Checks the database helper on a fresh start. The bundled database must arrive with only the
 * enclosed pack marked bought, and an empty key array must yield null. The SQL file parser must
 * join statements that run over several lines and drop comment lines.
 */
package de.ralsabex.tourenframework.app.helpers.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import de.ralsabex.tourenframework.app.helpers.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	@Test
	public void firstStartCopiesBundledDatabaseWithEnclosedPackBought() {
		// Groups the geolocations by pack name, and the third column sums ZBOUGHT, so "7 7" means
		// every tour of that pack is bought and 0 means none is.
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

	@Test
	public void sqlFileStatementsMaySpanLines() throws Exception {
		// Statements come back without their semicolons, with each line break turned into one
		// space, and the comment line yields no statement.
		assertArrayEquals(new String[] { "SELECT ZSUBJECTNAME FROM ZNLSUBJECT WHERE Z_PK = 1", "DELETE FROM ZNLATTRIBUTE" },
				FileHelper.parseSqlFile(new StringReader("-- two statements\nSELECT ZSUBJECTNAME\nFROM ZNLSUBJECT\nWHERE Z_PK = 1;\nDELETE FROM ZNLATTRIBUTE;\n")));
	}
}
