// Stand-in for the AMap SDK's SupportMapFragment (support-v4 Fragment holding the map): its view
// is an empty FrameLayout, and it tells its AMap when it is shown and hidden.
package com.amap.api.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private AMap map;

	public AMap getMap() {
		if (map == null) {
			map = new AMap();
		}
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		getMap().onResume();
	}

	@Override
	public void onPause() {
		getMap().onPause();
		super.onPause();
	}
}
