/*
 * Checks on a fresh database that the history keeps only the 20 newest opened tours with no tour
 * listed twice. It also checks that opening a tour again moves it to the newest end. Entries come
 * back as primary keys, not tour numbers.
 */
package de.ralsabex.tourenframework.app.helpers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import de.ralsabex.tourenframework.app.helpers.database.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryFavoritesHelperTest {

	@Test
	public void historyKeepsTheNewest20WithoutRepeats() {
		Context ctx = RuntimeEnvironment.getApplication();
		DBHelper.init(ctx);
		// tours 1-7 have zPK 201-207, 8-14 301-307, 15-22 101-108
		for (int tour = 1; tour <= 22; tour++)
			HistoryFavoritesHelper.addToHistory(String.valueOf(tour), ctx);
		// Tours 3 to 22 are kept at this point, so reopening tour 5 leaves the size at 20. Index 0
		// is tour 3 (203), tour 4 closes the gap left by tour 5, tour 22 (108) sits at index 18,
		// and tour 5 (205) is last.
		HistoryFavoritesHelper.addToHistory("5", ctx);

		List<String> history = HistoryFavoritesHelper.history(ctx);
		assertEquals(20, history.size());
		assertEquals("203", history.get(0)); // tours 1 and 2 dropped
		assertEquals("204", history.get(1)); // tour 5 moved to the end
		assertEquals("108", history.get(18));
		assertEquals("205", history.get(19));
	}
}
