/*
 * Covers the start-up paths: launcher to main screen, leaving the splash early, the first-run
 * guide, expired sessions, swiping through both guides, and the update check. The tests share
 * state through the user.config preferences (is_first, m_auth, the launch image id) and through
 * the server started by TestApp.host. They read results from Robolectric's queue of started
 * intents. The helpers get, next and swipe fetch server data to compare against, advance the main
 * looper's clock until a screen opens, and send a three-event horizontal drag.
 */
package com.wu.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.wu.family.config.Urls;
import com.wu.family.feed.FeedActivity;
import com.wu.family.guid.GuidActivity;
import com.wu.family.guid.GuidNewActivity;
import com.wu.family.login.LoginActivity;
import com.wu.family.more.MoreActivity;
import com.wu.family.utils.NetHelper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void server() {
		TestApp.host();
	}

	/** The start command of the README: from the launcher to the main screen with its first tab, the timeline. */
	@Test
	public void launcherGoesThroughTodaysTopicToTheMainScreen() {
		TestApp.login("family_admin", "admin-password");
		// With is_first false the guide is skipped, and the login supplies a valid m_auth, so the
		// launch screen goes on to the cover.
		prefs().edit().putBoolean("is_first", false).commit();
		Activity splash = Robolectric.buildActivity(LaunchNewActivity.class).setup().get();
		Activity launch = Robolectric.buildActivity(LaunchActivity.class, next(splash)).setup().get();
		Intent cover = next(launch);
		assertEquals(CoverActivity.class.getName(), cover.getComponent().getClassName());
		Intent main = next(Robolectric.buildActivity(CoverActivity.class, cover).setup().get());
		assertEquals(MainGroupActivity.class.getName(), main.getComponent().getClassName());
		MainGroupActivity group = Robolectric.buildActivity(MainGroupActivity.class, main).setup().get();
		assertEquals(FeedActivity.class.getName(), shadowOf(group).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leavingTheSplashEarlyOpensNothing() {
		ActivityController<LaunchNewActivity> splash = Robolectric.buildActivity(LaunchNewActivity.class).setup();
		splash.pause().stop().destroy();
		// Five seconds of clock run after the splash is destroyed, and its delayed start must
		// still open nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	public void firstRunShowsTheLaunchImageThenTheGuide() throws Exception {
		// The first item is fetched before launch so that the id the app should remember is known
		// in advance.
		JSONObject first = get("/dapi/space.php?uid=25&tagid=19040&perpage=1&page=1").getJSONArray("feedlist").getJSONObject(0);
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		assertEquals(GuidActivity.class.getName(), next(launch).getComponent().getClassName());
		// The first item of the family space was fetched, shown and remembered.
		assertNotNull(((ImageView) launch.findViewById(R.id.ivLaunch)).getTag());
		assertEquals(first.getString("id"), prefs().getString(LaunchActivity.LAUNCH_IMG_ID, ""));
	}

	@Test
	public void expiredRememberedLoginOpensTheLoginScreen() {
		TestApp.login("family_admin", "admin-password");
		// Replacing m_auth after the login leaves a remembered session that the server will not
		// accept.
		prefs().edit().putBoolean("is_first", false).putString("m_auth", "expired").commit();
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), next(launch).getComponent().getClassName());
	}

	@Test
	public void guidePagesToTheLoginScreenOnce() {
		// First run: LaunchActivity opens the guide without extras.
		GuidActivity guide = Robolectric.buildActivity(GuidActivity.class).setup().get();
		View pages = guide.findViewById(R.id.guidScollView);
		// Three forward swipes stay inside the guide. The fourth starts LoginActivity, finishes
		// the guide and clears is_first.
		for (int i = 0; i < 3; i++)
			swipe(pages, -1);
		assertNull(shadowOf(guide).getNextStartedActivity());
		swipe(pages, -1);
		assertEquals(LoginActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
		assertFalse(prefs().getBoolean("is_first", true));

		// The login screen's help shows the guide again and goes back to that login screen.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btnHelp).performClick();
		guide = Robolectric.buildActivity(GuidActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		pages = guide.findViewById(R.id.guidScollView);
		// When the guide is opened from help, four forward swipes only finish it, without starting
		// a new login screen.
		for (int i = 0; i < 4; i++)
			swipe(pages, -1);
		assertTrue(guide.isFinishing());
		assertNull(shadowOf(guide).getNextStartedActivity());
	}

	@Test
	public void newGuideFollowsTheSwipes() {
		GuidNewActivity guide = Robolectric.buildActivity(GuidNewActivity.class).setup().get();
		ImageView tag = (ImageView) guide.findViewById(R.id.ivTag);
		View screen = guide.getWindow().getDecorView();
		swipe(screen, -1);
		// getCreatedFromResId shows which tag image is set: a forward swipe shows tag_02 and a
		// swipe back shows tag_01 again.
		assertEquals(R.drawable.tag_02, shadowOf(tag.getDrawable()).getCreatedFromResId());
		swipe(screen, 1);
		assertEquals(R.drawable.tag_01, shadowOf(tag.getDrawable()).getCreatedFromResId());
		// From the first page, four more forward swipes reach the login screen.
		for (int i = 0; i < 4; i++)
			swipe(screen, -1);
		assertEquals(LoginActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertFalse(prefs().getBoolean("is_first", true));
	}

	@Test
	public void expiredLoginBringsTheDialogAndTheLoginScreen() {
		Intent main = TestApp.login("family_admin", "admin-password");
		get("/dapi/do.php?ac=logout&m_auth=" + Urls.M_AUTH);
		MainGroupActivity group = Robolectric.buildActivity(MainGroupActivity.class, main).setup().get();
		FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, shadowOf(group).getNextStartedActivity()).setup().get();
		// The feed's request runs on an AsyncTask thread, so the test polls until the dialog
		// appears.
		TestApp.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的帐号已过期，请重新登录！", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the button's handling before the test reads the started intent and checks
		// that both the feed and the group are finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
		assertTrue(feed.isFinishing());
		assertTrue(group.isFinishing());
	}

	@Test
	public void updateCheckOffersTheNewVersion() throws Exception {
		JSONObject upgrade = get("/dapi/upgrade.php?type=android");
		TestApp.login("family_admin", "admin-password");
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.llCheckUpdate).performClick();
		TestApp.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The expected message prefix is built from the version the server reports.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Family v" + upgrade.getString("version") + "版本发布了"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Accepting the update opens the server's downurl with ACTION_VIEW.
		assertEquals(upgrade.getString("downurl"), view.getDataString());
	}

	static SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("user.config", 0);
	}

	/** The data of the stand-in server's reply to a GET. */
	static JSONObject get(String path) {
		try {
			// Returns the reply's data object. A JSONException is turned into an AssertionError so
			// that callers need not declare it.
			return new JSONObject(NetHelper.getDateByHttpClient(TestApp.host() + path)).getJSONObject("data");
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits, with the clock running, for the next screen the activity opens. */
	static Intent next(Activity a) {
		Intent[] next = new Intent[1];
		TestApp.waitUntil(() -> {
			// Each poll advances the clock by 100 ms so that delayed posts such as the splash
			// timer fire, then checks the queue.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return (next[0] = shadowOf(a).getNextStartedActivity()) != null;
		});
		return next[0];
	}

	/** A quick horizontal swipe across the view: -1 to the left (forward), 1 to the right (back). */
	static void swipe(View v, int direction) {
		long t = SystemClock.uptimeMillis();
		// Example: with direction -1 the finger goes from x 280 through 160 to 40 at y 200 over 40
		// ms, and direction 1 runs the same path in reverse.
		float from = direction < 0 ? 280 : 40, to = direction < 0 ? 40 : 280;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 200, 0));
		// Idling runs anything the gesture posted before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
