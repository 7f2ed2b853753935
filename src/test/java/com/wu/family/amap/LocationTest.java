/*
 * Tests the place row of the compose screen and the map of an event's place. The device position
 * is set through the family.location.lat and family.location.lng system properties just before the
 * place row is tapped, and @After clears them so one test's position cannot reach the next.
 * tapPlace returns the request sent to MapMyLocationActivity, and the tests build that screen from
 * it. A chosen place goes back to PublishActivity through receiveResult with the map's result code
 * and intent.
 */
package com.wu.family.amap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.Marker;
import com.wu.family.R;
import com.wu.family.TestApp;
import com.wu.family.publish.PublishActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	@BeforeClass
	public static void server() {
		TestApp.host();
	}

	@After
	public void clearLocation() {
		// System properties last for the whole JVM, so both are removed after each test.
		System.clearProperty("family.location.lat");
		System.clearProperty("family.location.lng");
	}

	/** Taps the place row of the compose screen, with the device at the given position. */
	static Intent tapPlace(PublishActivity publish, String lat, String lng) {
		System.setProperty("family.location.lat", lat);
		System.setProperty("family.location.lng", lng);
		publish.findViewById(R.id.llLoction).performClick();
		// The tap has to start the map for a result, and the caller needs that request intent to
		// feed the reply back to PublishActivity.
		ShadowActivity.IntentForResult toMap = TestApp.forResult(publish);
		assertEquals(MapMyLocationActivity.class.getName(), toMap.intent.getComponent().getClassName());
		return toMap.intent;
	}

	@Test
	public void chosenNearbyPlaceGoesBackToPublish() {
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class).setup().get();
		Intent toMap = tapPlace(publish, "31.2325", "121.4703");
		MapMyLocationActivity map = Robolectric.buildActivity(MapMyLocationActivity.class, toMap).setup().get();
		ListView list = (ListView) map.findViewById(R.id.listView);
		// The adapter is set only once the nearby search has returned.
		TestApp.waitUntil(() -> list.getAdapter() != null);
		// Within 5 km of the device: the park it stands in, then the library.
		assertEquals(2, list.getAdapter().getCount());
		// Clicking the built first row, the park, has to finish the map and leave the place in its
		// result.
		list.getAdapter().getView(0, null, list).performClick();
		assertTrue(map.isFinishing());
		Intent result = shadowOf(map).getResultIntent();
		assertEquals(31.2325, result.getDoubleExtra("lat", 0), 1e-6);
		// Passing the map's own result code and intent lets PublishActivity's result handler show
		// the chosen place's name.
		shadowOf(publish).receiveResult(toMap, shadowOf(map).getResultCode(), result);
		assertEquals("我在：人民公园", ((TextView) publish.findViewById(R.id.tvLoction)).getText().toString());
	}

	@Test
	public void noPlaceNearbyShowsNoData() {
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class).setup().get();
		Intent toMap = tapPlace(publish, "23.129110", "113.264385");
		MapMyLocationActivity map = Robolectric.buildActivity(MapMyLocationActivity.class, toMap).setup().get();
		TestApp.waitUntil(() -> "暂时无数据！".equals(ShadowToast.getTextOfLatestToast()));
		// Without places, the list is never given an adapter, and the toast reports that there is
		// no data.
		assertEquals(null, ((ListView) map.findViewById(R.id.listView)).getAdapter());
	}

	@Test
	public void eventPlaceIsMarked() {
		Intent intent = new Intent().putExtra("latitude", "31.2196").putExtra("longitude", "121.5510")
				.putExtra("locationName", "世纪公园");
		MapActLocationActivity act = Robolectric.buildActivity(MapActLocationActivity.class, intent).setup().get();
		// The AMap behind the layout's map fragment is read straight from the fragment manager.
		AMap aMap = ((SupportMapFragment) act.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(1, aMap.getMarkers().size());
		Marker marker = aMap.getMarkers().get(0);
		assertEquals(31.2196, marker.getPosition().latitude, 1e-6);
		// The camera has to be centred on the event's longitude, and clicking the one marker has
		// to show the place name as a toast.
		assertEquals(121.5510, aMap.getCameraTarget().longitude, 1e-6);
		aMap.clickMarker(marker);
		assertEquals("世纪公园", ShadowToast.getTextOfLatestToast());
	}
}
