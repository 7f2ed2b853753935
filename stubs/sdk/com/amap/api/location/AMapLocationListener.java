// Stand-in for the AMap location SDK's AMapLocationListener: receives the fixes of
// LocationManagerProxy; implementers also carry the android LocationListener methods.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
