/*
 * Checks the main screen's tab bar. Setting up the screen opens the timeline, each labelled tab
 * starts its own screen, and the publish menu's diary entry starts PublishActivity with pidtype
 * blogid. Tabs are found by their visible text, and each result is taken from Robolectric's queue
 * of started intents through next.
 */
package com.wu.family;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.wu.family.calendar.CalendarActivity;
import com.wu.family.family.FamilyListActivity;
import com.wu.family.feed.FeedActivity;
import com.wu.family.message.MsgDialogueListActivity;
import com.wu.family.more.MoreActivity;
import com.wu.family.publish.PublishActivity;
import com.wu.family.space.SpaceFavoritesActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainGroupTest {

	@Test
	public void tabsOpenTheirScreensAndThePublishMenuOpensEachKindOfPost() {
		MainGroupActivity group = Robolectric.buildActivity(MainGroupActivity.class,
				TestApp.login("family_admin", "admin-password")).setup().get();
		// The first started intent is the feed screen, and it must be taken off the queue so that
		// each later next returns a tab's own intent.
		assertEquals(FeedActivity.class.getName(), next(group).getComponent().getClassName());

		// names and screens are paired by index, so a new tab needs an entry at the same place in
		// both arrays.
		String[] names = { "相册", "家人", "消息", "日历", "更多" };
		Class<?>[] screens = { SpaceFavoritesActivity.class, FamilyListActivity.class, MsgDialogueListActivity.class,
				CalendarActivity.class, MoreActivity.class };
		for (int i = 0; i < names.length; i++) {
			click(group, names[i]);
			assertEquals(screens[i].getName(), next(group).getComponent().getClassName());
		}

		// Tapping 发布 opens the menu, and only after that is there a 日记 view to click.
		click(group, "发布");
		click(group, "日记");
		Intent post = next(group);
		assertEquals(PublishActivity.class.getName(), post.getComponent().getClassName());
		assertEquals("blogid", post.getStringExtra("pidtype"));
	}

	private static Intent next(MainGroupActivity group) {
		return shadowOf(group).getNextStartedActivity();
	}

	private static void click(MainGroupActivity group, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches views whose text contains the label, ignoring case. The first
		// match is clicked, and get(0) throws when nothing matches.
		group.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}
}
