// Stand-in for the AMap SDK's BitmapDescriptor: a marker icon (nothing is drawn).
package com.amap.api.maps.model;

public class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
