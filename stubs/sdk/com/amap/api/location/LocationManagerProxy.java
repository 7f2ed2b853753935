// Stand-in for the AMap location SDK's LocationManagerProxy (the device's position): no location
// service is used. Each requestLocationUpdates reports one fix, on the main thread, read from the
// system properties family.location.lat and family.location.lng (default: central Guangzhou).
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerProxy {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<AMapLocationListener> listeners = new ArrayList<AMapLocationListener>();

	private LocationManagerProxy() {
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy();
	}

	public void requestLocationUpdates(final String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Dropped if the listener was removed before the fix arrived.
				if (listeners.contains(listener)) {
					AMapLocation location = new AMapLocation(provider);
					location.setLatitude(Double.parseDouble(System.getProperty("family.location.lat", "23.129110")));
					location.setLongitude(Double.parseDouble(System.getProperty("family.location.lng", "113.264385")));
					location.setTime(System.currentTimeMillis());
					listener.onLocationChanged(location);
				}
			}
		});
	}

	public void removeUpdates(AMapLocationListener listener) {
		listeners.remove(listener);
	}

	public void destory() {
		listeners.clear();
	}
}
