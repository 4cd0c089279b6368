/*
 * Empty support-library Fragment subclass that adds no behavior of its own.
 */
package de.ralsabex.tourenframework.app.helpers;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
