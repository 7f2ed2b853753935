// Stand-in for the AMap SDK's AMap (the map renderer): a map that keeps its markers, camera and
// my-location state and draws nothing. It activates its LocationSource while my-location is on and
// its fragment is shown. getMarkers, clickMarker and getCameraTarget
// let a test see and tap what a drawn map would show.
package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private OnMarkerClickListener onMarkerClickListener;
	private LatLng cameraTarget;
	private float cameraZoom;
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private boolean sourceActive;
	private Location myLocation;

	private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
		}
	};

	AMap() {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		if (enabled) {
			activateSource();
		} else {
			deactivateSource();
		}
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			cameraTarget = update.target;
		}
		if (update.zoom != null) {
			cameraZoom = update.zoom;
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	/** A tap on the marker: goes to the click listener, false when none is set. */
	public boolean clickMarker(Marker marker) {
		return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
	}

	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	/** Called by SupportMapFragment when it is shown. */
	void onResume() {
		if (myLocationEnabled) {
			activateSource();
		}
	}

	/** Called by SupportMapFragment when it is hidden. */
	void onPause() {
		deactivateSource();
	}

	private void activateSource() {
		if (locationSource != null && !sourceActive) {
			sourceActive = true;
			locationSource.activate(myLocationListener);
		}
	}

	private void deactivateSource() {
		if (locationSource != null && sourceActive) {
			sourceActive = false;
			locationSource.deactivate();
		}
	}
}
