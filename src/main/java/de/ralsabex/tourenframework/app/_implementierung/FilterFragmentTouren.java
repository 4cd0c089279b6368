/*
 * Defines the tour list's filters as four radio groups followed by a content-pack filter. Each
 * option pairs a label with an SQL condition on a column of the subject alias s. The first
 * argument of init is the group label, and the second labels the unfiltered choice.
 */
package de.ralsabex.tourenframework.app._implementierung;

import de.ralsabex.tourenframework.app.itemslist.filter.FilterContentPackSubFragment;
import de.ralsabex.tourenframework.app.itemslist.filter.FilterFragmentBase;
import de.ralsabex.tourenframework.app.itemslist.filter.FilterRadioGroupSubFragment;
import de.ralsabex.tourenframework.app.itemslist.filter.FilterSubFragment;

public class FilterFragmentTouren extends FilterFragmentBase {

	@Override
	protected FilterSubFragment[] subFragments() {
		// The season column is a bit mask tested bit by bit, so a value of 5 (1+4) matches both
		// Frühjahr and Herbst. The duration bounds include their upper end, so exactly 2.0 falls
		// under "<2h" and exactly 5.0 under "<5h".
		return new FilterSubFragment[] {
				new FilterRadioGroupSubFragment()
						.init("Schwierigkeit:", "Alle")
						.addOption("Leicht", "s.zInteger_1 = 0")
						.addOption("Mittel", "s.zInteger_1 = 1")
						.addOption("Schwer", "s.zInteger_1 = 2"),
				new FilterRadioGroupSubFragment()
						.init("Höhenunterschied:", "Alle")
						.addOption("<100 Hm", "s.zInteger_3 < 100")
						.addOption("<500 Hm",
								"s.zInteger_3 >= 100 AND s.zInteger_3 < 500")
						.addOption(">500 Hm", "s.zInteger_3 >= 500"),
				new FilterRadioGroupSubFragment()
						.init("Dauer in Stunden:", "Alle")
						.addOption("<2h", "s.zDouble_0 <= 2.0")
						.addOption("<5h",
								"s.zDouble_0 > 2.0 AND s.zDouble_0 <= 5.0")
						.addOption(">5h", "s.zDouble_0 > 5.0"),
				new FilterRadioGroupSubFragment()
						.init("Jahreszeit:", "Alle")
						.addOption("Frühjahr", "s.zInteger_2 & 1 = 1")
						.addOption("Sommer", "s.zInteger_2 & 2 = 2")
						.addOption("Herbst", "s.zInteger_2 & 4 = 4")
						.addOption("Winter", "s.zInteger_2 & 8 = 8"),
				new FilterContentPackSubFragment() };
	}
}
