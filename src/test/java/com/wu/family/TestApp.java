package com.wu.family;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.wu.family.login.LoginActivity;

import com.wu.family.stub.StubServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Starts the stand-in server once for the JVM, points the app's hosts at it, and waits for background work. */
public final class TestApp {

	private TestApp() {
	}

	public static synchronized String host() {
		try {
			return start();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private static String start() throws java.io.IOException {
		String host = System.getProperty("family.host");
		if (host == null) {
			host = StubServer.start(0).host();
			System.setProperty("family.host", host);
			System.setProperty("family.jiepang.host", host);
		}
		return host;
	}

	/** Idles the main looper until the condition holds, while AsyncTasks run on their own threads. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Logs in through the login screen, as a person would, and returns the main screen it opens (MainGroupActivity). */
	public static Intent login(String account, String password) {
		host();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etAccount)).setText(account);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		return next(login);
	}

	/** Waits for the next screen the activity opens, setting aside the topic dialog that a login opens over the main screen. */
	public static Intent next(Activity a) {
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		if (next[0].getComponent().getClassName().equals(DailyTopicDialogActivity.class.getName()))
			return shadowOf(a).getNextStartedActivity();
		return next[0];
	}

	/** The screen the activity last opened for a result, also taken off Robolectric's list of started screens, where it would stand before the next one. */
	public static ShadowActivity.IntentForResult forResult(Activity a) {
		shadowOf(a).getNextStartedActivity();
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/** Scrolls the list to its end and lets it rest, as a person would. */
	public static void scrollToEnd(android.widget.ListView list) {
		android.widget.AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		int n = list.getAdapter().getCount();
		scroll.onScroll(list, 0, n, n);
		scroll.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Whether scrolling the list to its end asks the server for another page. */
	public static boolean asksForMore(android.widget.ListView list) {
		org.robolectric.android.util.concurrent.PausedExecutorService held = new org.robolectric.android.util.concurrent.PausedExecutorService();
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held);
		try {
			scrollToEnd(list);
			return held.hasQueuedTasks();
		} finally {
			org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}

	/** The reply of a request to the stand-in server's /dapi/<query>: a POST of the fields (name, value, ...), a GET without. */
	public static org.json.JSONObject call(String query, String... fields) {
		java.util.List<org.apache.http.NameValuePair> l = new java.util.ArrayList<org.apache.http.NameValuePair>();
		for (int i = 0; i < fields.length; i += 2)
			l.add(new org.apache.http.message.BasicNameValuePair(fields[i], fields[i + 1]));
		String url = host() + "/dapi/" + query;
		try {
			return new org.json.JSONObject(fields.length > 0 ? com.wu.family.utils.NetHelper.post(url, l)
					: com.wu.family.utils.NetHelper.getDateByHttpClient(url));
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** An m_auth of the account, from a login made straight to the server (for data a test sets up as another user). */
	public static String auth(String account, String password) {
		try {
			return call("do.php?ac=login", "username", account, "password", password).getJSONObject("data").getString("m_auth");
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}
}
