package com.wu.family.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wu.family.MainGroupActivity;
import com.wu.family.R;
import com.wu.family.TestApp;
import com.wu.family.family.FamilyRelationshipActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The ways into the More screens for their tests: the data file's accounts (uids 1301 to 1320,
 * password more-pass) log in, open the More tab of the main screen, and follow the screens'
 * own intents.
 */
final class MoreScreens {
	static final String PASS = "more-pass";

	private MoreScreens() {
	}

	/** Logs in and opens the More tab of the main screen, waiting for the profile. */
	static MoreActivity openMore(String account) {
		MoreActivity more = startMore(account);
		TextView name = more.findViewById(R.id.tvName);
		TestApp.waitUntil(() -> name.getText().length() > 0);
		return more;
	}

	/** Logs in and opens the More tab of the main screen; its profile is still loading. */
	static MoreActivity startMore(String account) {
		Intent main = TestApp.login(account, PASS);
		MainGroupActivity group = Robolectric.buildActivity(MainGroupActivity.class, main).setup().get();
		shadowOf(group).getNextStartedActivity(); // the timeline tab, opened at start
		ViewGroup root = (ViewGroup) ((ViewGroup) group.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) root.getChildAt(0)).getChildAt(5).performClick();
		return next(group, MoreActivity.class);
	}

	/** Builds the screen that from has just started, which must be of the class given. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Answers the relation picker that from has just opened, as the picker does, with relation. */
	static void relation(Activity from, String relation) {
		Intent picker = TestApp.forResult(from).intent;
		assertEquals(FamilyRelationshipActivity.class.getName(), picker.getComponent().getClassName());
		shadowOf(from).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("Relation", relation));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for a toast with this text. */
	static void toast(String text) {
		TestApp.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
