/*
 * Connects an action bar tab to one fragment of class clz, shown in the activity's content view
 * under a fixed tag. The reference is cached in the field, so selecting adds the fragment only
 * once and later attaches it again. Unselecting detaches it, which keeps it in the fragment
 * manager instead of removing it.
 */
package de.ralsabex.tourenframework.app.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

/**
 * Adds its fragment under the tag on the first selection and attaches it on later ones.
 * Unselecting detaches it.
 */
public class FragmentTabListener<T extends Fragment> implements ActionBar.TabListener {

	private final ActionBarActivity activity;
	private final String tag;
	private final Class<T> clz;
	private Fragment fragment;

	public FragmentTabListener(ActionBarActivity activity, String tag, Class<T> clz) {
		this.activity = activity;
		this.tag = tag;
		this.clz = clz;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// After recreation the fragment manager already holds the fragment under its tag.
		if (fragment == null)
			fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (fragment == null) {
			// Created by class name, so the class needs the public no-argument constructor that
			// the fragment manager also uses to recreate it.
			fragment = Fragment.instantiate(activity, clz.getName());
			ft.add(android.R.id.content, fragment, tag);
		} else {
			ft.attach(fragment);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (fragment != null)
			ft.detach(fragment);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
