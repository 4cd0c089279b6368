/*
 * Abstract fragment for one filter part: subclasses give SQL conditions, restore from a bundle,
 * reset themselves and return a key.
 */
package de.ralsabex.tourenframework.app.itemslist.filter;

import android.os.Bundle;

import de.ralsabex.tourenframework.app.helpers.BaseFragment;

/**
 * A part of the Filter, as a fragment. See FilterSubview.
 */
public abstract class FilterSubFragment extends BaseFragment {

	abstract public String sqlConditions();

	abstract public void initFromBundle(Bundle bundle);

	abstract public void resetFilter();

	abstract public String key();
}
