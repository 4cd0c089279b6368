/*
 * Defines the map list's filters: a radio group whose "Gekauft" and "Ungekauft" options supply SQL
 * conditions on zBought, with NULL counted as not bought, followed by a content-pack filter
 * restricted to geo locations.
 */
package de.ralsabex.tourenframework.app._implementierung;

import de.ralsabex.tourenframework.app.itemslist.filter.FilterContentPackSubFragment;
import de.ralsabex.tourenframework.app.itemslist.filter.FilterFragmentBase;
import de.ralsabex.tourenframework.app.itemslist.filter.FilterRadioGroupSubFragment;
import de.ralsabex.tourenframework.app.itemslist.filter.FilterSubFragment;

public class FilterFragmentMap extends FilterFragmentBase {

	@Override
	protected FilterSubFragment[] subFragments() {
		return new FilterSubFragment[] {
				new FilterRadioGroupSubFragment().init("Gekauft:", "Alle")
						.addOption("Gekauft", "zBought = 1")
						.addOption("Ungekauft",
								"(zBought = 0 OR zBought IS NULL)"),
				new FilterContentPackSubFragment().forGeoLocations() };
	}
}
