// Stand-in for the AMap SDK's BitmapDescriptorFactory: gives the default marker icon.
package com.amap.api.maps.model;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor defaultMarker() {
		return new BitmapDescriptor();
	}
}
