/*
 * Shows the device's position on an AMap map and lists places near the first position fix, fetched
 * from a server. setUpMap registers the activity as the map's LocationSource and enables
 * my-location, so the map calls activate, which asks the location manager for updates delivered to
 * onLocationChanged(AMapLocation). Each fix is forwarded to the map's listener. The first fix also
 * stores its coordinates and starts GetJiePangDataTask, which downloads and parses the place list
 * off the UI thread and then fills the ListView through MapMyLocationAdapter. deactivate, also
 * called from onPause, stops updates and releases the manager.
 */
package com.wu.family.amap;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.SupportMapFragment;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapMyLocationActivity extends FragmentActivity implements LocationSource, AMapLocationListener {
	private AMap aMap;

	private LocationSource.OnLocationChangedListener mListener;
	
	private LocationManagerProxy mAMapLocationManager;
	
	private ListView lvListView;
	private LinearLayout llLoading;
	private MapMyLocationAdapter mAdapter;
	private List<Map<String, Object>> mListItems;
	
	/**
	 * Zero means no fix yet; onLocationChanged treats a zero in either coordinate as that state.
	 */
	private double latitude = 0;
	private double longitude = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapview_mylocation);
		init();
	}

	private void init() {
		lvListView = (ListView) findViewById(R.id.listView);
		llLoading = (LinearLayout) findViewById(R.id.footer_loading_layout);
		
		if (aMap == null) {
			aMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			if (AMapUtil.checkReady(this, aMap)) {
				setUpMap();
			}
		}
		
	}

	private void setUpMap() {
		// Created here, and again in activate if deactivate has cleared it.
		mAMapLocationManager = LocationManagerProxy.getInstance(this);
		aMap.setLocationSource(this);
		// Enabling my-location is what makes the map call activate with its listener.
		aMap.setMyLocationEnabled(true);
		aMap.moveCamera(CameraUpdateFactory.zoomTo(14));
	}

	protected void onPause() {
		super.onPause();
		deactivate();
	}
	
	/**
	 * These android.location callbacks are required by the listener interface but do nothing;
	 * fixes arrive through the AMapLocation overload.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// mListener is null after deactivate, so a fix arriving then is dropped and starts no
		// fetch.
		if (mListener != null) {
			mListener.onLocationChanged(aLocation);
			// Load nearby places only once, on the first fix
			if((latitude == 0 || longitude == 0)){
				latitude = aLocation.getLatitude();
				longitude = aLocation.getLongitude();
				new GetJiePangDataTask().execute();
			}
		}
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// Stored so onLocationChanged can pass each fix to the map's blue-dot layer.
		mListener = listener;
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy
					.getInstance(this);
		}
		// "lbs" is the AMap network location provider
		mAMapLocationManager.requestLocationUpdates(
				"lbs", 10, 5000,
				this);
	}

	@Override
	public void deactivate() {
		// Clearing the listener turns late callbacks into no-ops; setting the manager to null lets
		// activate build a fresh one.
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	/**
	 * Called from doInBackground, off the UI thread. Returns null when the response is null, empty
	 * or has no items key, and an empty list when items is empty; onPostExecute tells these apart.
	 * If parsing fails partway, for example on an item without name or addr, the exception is
	 * caught and the items added before it are still returned.
	 */
	private List<Map<String, Object>> getJiePangData() {
		
		String jsonStr = NetHelper.getDateByHttpClient(Urls.getJiePangData(latitude, longitude, 1));
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		if(jsonStr == null || jsonStr.equals("")){
			data = null;
		}else{
			try{
		        JSONObject resultData = new JSONObject(jsonStr);
		        if(!resultData.isNull("items")){
		        	JSONArray items = resultData.getJSONArray("items");
		        	int num = items.length();
		        	for(int i = 0; i < num; i++){
		        		JSONObject temp = (JSONObject) items.getJSONObject(i);
		        		Map<String, Object> item = new HashMap<String, Object>();
						item.put("name", temp.getString("name"));
						item.put("addr", temp.getString("addr"));
						// Each item carries the device coordinates of the first fix, which the
						// adapter hands back on click.
						item.put("lat", latitude);
						item.put("lon",  longitude);
						data.add(item);
		        	}
		        }else{
		        	data = null;
		        }
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return data;
	}
	/**
	 * tempList is written in doInBackground and read in onPostExecute on the UI thread; AsyncTask
	 * runs the second only after the first returns.
	 */
	class GetJiePangDataTask extends AsyncTask<Object, Object, String>{
		List<Map<String, Object>> tempList;
		protected void onPreExecute() {
			llLoading.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Object... params) {
			tempList = getJiePangData();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			llLoading.setVisibility(View.GONE);
			// A non-empty list replaces the adapter and mListItems, an empty list gives a no-data
			// toast, and null gives a network toast.
			if(tempList != null && tempList.size()>0){
				mAdapter = new MapMyLocationAdapter(MapMyLocationActivity.this, tempList);
				lvListView.setAdapter(mAdapter);
				mListItems = tempList;
		    }else if(tempList != null){
		    	TipsUtil.showNoDataToast(MapMyLocationActivity.this);
		    }else{
		    	TipsUtil.showNetToast(MapMyLocationActivity.this);
		    }
		}
	}
	
}
