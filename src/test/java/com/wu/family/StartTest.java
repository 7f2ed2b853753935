package com.wu.family;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void server() {
		TestApp.host();
	}

	@Test
	public void splashGoesOnToLaunchScreen() {
		ActivityController<LaunchNewActivity> c = Robolectric.buildActivity(LaunchNewActivity.class).setup();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		Intent next = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void loginOpensMainScreen() {
		Intent next = TestApp.login("family_admin", "admin-password");
		assertEquals(MainGroupActivity.class.getName(), next.getComponent().getClassName());
	}
}
