/*
 * Shows the place of a single activity on an AMap map. onCreate reads latitude, longitude and a
 * place name from the launching intent as strings. init then gets the map from the layout's
 * fragment, and if the map is ready, setUpMap adds one marker and centres the camera on it at zoom
 * 14. Tapping that marker shows its snippet as a toast, and the back button finishes the activity.
 */
package com.wu.family.amap;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.wu.family.R;
import com.wu.family.utils.ToastUtil;

public class MapActLocationActivity extends FragmentActivity implements
		AMap.OnMarkerClickListener {
	private ImageButton btnBack;
	private AMap aMap;

	/**
	 * Fallback coordinates, kept when the intent lacks either coordinate string; the marker is
	 * then still drawn at this point.
	 */
	private double latitude = 23.4516324;
	private double longitude = 113.239452;
	private String locationName;
	private Marker defaultMarker;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapview_actlocation);
		String tempLatitude = getIntent().getStringExtra("latitude");
		String tempLongitude = getIntent().getStringExtra("longitude");
		// Both strings must be non-null and non-empty to be used, otherwise a notice is shown
		// instead; a non-numeric string makes parseDouble throw NumberFormatException.
		if (tempLatitude != null && !tempLatitude.equals("") && tempLongitude != null && !tempLongitude.equals("")) {
			latitude = Double.parseDouble(tempLatitude);
			longitude = Double.parseDouble(tempLongitude);
		}else{
			ToastUtil.show(this, "本活动没有提供地点！");
		}
		// Read before init because setUpMap, reached from init, uses it as the marker's title and
		// snippet.
		locationName = getIntent().getStringExtra("locationName");
		init();
	}

	private void init() {

		// aMap is fetched only when it is still null; setUpMap runs only if AMapUtil.checkReady
		// accepts the map, otherwise no marker is added and the camera is not moved.
		if (aMap == null) {
			aMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			if (AMapUtil.checkReady(this, aMap)) {
				setUpMap();
			}
		}

		btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	

	private void setUpMap() {
		defaultMarker = aMap.addMarker(new MarkerOptions()
				.position(new LatLng(latitude, longitude))
				.title(locationName)
				.snippet(locationName)
				.icon(BitmapDescriptorFactory.defaultMarker()));
		aMap.getUiSettings().setZoomControlsEnabled(true);
		aMap.setOnMarkerClickListener(this);
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
				latitude, longitude), 14));
	}


	@Override
	public boolean onMarkerClick(Marker marker) {
		// Only the marker added in setUpMap reacts; returning false leaves the map's default
		// marker-click handling in place.
		if (marker.equals(defaultMarker)) {
			ToastUtil.show(this, marker.getSnippet());
		}
		return false;
	}
	
}
