// Stand-in for Google Maps Android API v2's SupportMapFragment: the real one renders through Google
// Play services on a device. An empty view whose size the map takes; getMap() returns a GoogleMap
// stand-in that keeps what it is given so the app's code runs.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}

	/**
	 * Never null here, unlike the real one before its map is ready.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
