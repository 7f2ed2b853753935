// Stand-in for the AMap SDK's LocationSource: what feeds the map's my-location; the map activates
// it with a listener for the fixes and deactivates it when hidden.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}

	void activate(OnLocationChangedListener listener);

	void deactivate();
}
