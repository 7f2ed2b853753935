/*
 * Tests the daily topic's photo waterfall, opened from the topic dialog or directly from the
 * launch route. open builds the waterfall from an intent and waits until both topic photos are
 * laid out. newest then finds the photo whose flow id is 0 among the container's columns. The join
 * button leads to a photo source choice for a logged-in user. With fromLaunch set it leads instead
 * to sign-up, and going back returns to the waterfall and from there to login.
 */
package com.wu.family.dailytopic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wu.family.DailyTopicDialogActivity;
import com.wu.family.R;
import com.wu.family.TestApp;
import com.wu.family.login.LoginActivity;
import com.wu.family.login.SignInStepOneActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DailyTopicTest {

	@BeforeClass
	public static void server() {
		TestApp.host();
	}

	/** Opens the topic waterfall and waits for the two photos posted to the topic (stub-data.txt). */
	static DailyTopicWaterfallActivity open(Intent intent) {
		// Polls until WaterfallTest.items counts two photos in the container, so callers can look
		// up views without racing the load.
		DailyTopicWaterfallActivity a = Robolectric.buildActivity(DailyTopicWaterfallActivity.class, intent).setup().get();
		ViewGroup container = (ViewGroup) a.findViewById(R.id.waterfall_container);
		TestApp.waitUntil(() -> WaterfallTest.items(container) == 2);
		return a;
	}

	/** The newest photo of the topic: the first one loaded. */
	static TopicFlowView newest(DailyTopicWaterfallActivity a) {
		ViewGroup container = (ViewGroup) a.findViewById(R.id.waterfall_container);
		// Photos are spread over columns, so every column is searched for the one whose flow id is
		// 0.
		for (int i = 0; i < container.getChildCount(); i++) {
			ViewGroup column = (ViewGroup) container.getChildAt(i);
			for (int j = 0; j < column.getChildCount(); j++)
				if (((TopicFlowView) column.getChildAt(j)).getFlowTag().getFlowId() == 0)
					return (TopicFlowView) column.getChildAt(j);
		}
		// Fails the test when no loaded photo has flow id 0.
		throw new AssertionError("no photo");
	}

	@Test
	public void topicDialogOpensWaterfallToJoin() {
		DailyTopicDialogActivity dialog = Robolectric.buildActivity(DailyTopicDialogActivity.class).setup().get();
		// Tapping the cover has to start the waterfall. Its intent is taken from the dialog's
		// record and built below.
		dialog.findViewById(R.id.ivCover).performClick();
		Intent next = shadowOf(dialog).getNextStartedActivity();
		assertEquals(DailyTopicWaterfallActivity.class.getName(), next.getComponent().getClassName());

		DailyTopicWaterfallActivity a = open(next);
		assertEquals("晒晒宝宝的笑脸", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
		TopicFlowView photo = newest(a);
		assertEquals("笑得最开心", ((TextView) photo.findViewById(R.id.tvDesp)).getText().toString());
		photo.findViewById(R.id.ivJoin).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// For a logged-in user, joining asks for the photo source, and the first choice is 拍摄照片.
		assertEquals("拍摄照片", choose.getListView().getAdapter().getItem(0));
	}

	@Test
	public void joiningBeforeLoginGoesToSignUpAndBack() {
		// fromLaunch marks a user who has not logged in, which changes where the join button and
		// the back button lead.
		DailyTopicWaterfallActivity a = open(new Intent().putExtra("fromLaunch", true));
		newest(a).findViewById(R.id.ivJoin).performClick();
		Intent signUp = shadowOf(a).getNextStartedActivity();
		assertEquals(SignInStepOneActivity.class.getName(), signUp.getComponent().getClassName());
		// The waterfall finishes itself on the way to sign-up and is rebuilt later from the back
		// intent.
		assertTrue(a.isFinishing());

		SignInStepOneActivity step = Robolectric.buildActivity(SignInStepOneActivity.class, signUp).setup().get();
		// Back from the first sign-up step reopens the waterfall rather than simply finishing.
		step.findViewById(R.id.btnBack).performClick();
		Intent back = shadowOf(step).getNextStartedActivity();
		assertEquals(DailyTopicWaterfallActivity.class.getName(), back.getComponent().getClassName());

		DailyTopicWaterfallActivity again = open(back);
		// From the waterfall reached on the launch route, back goes on to the login screen.
		again.findViewById(R.id.btnBack).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
