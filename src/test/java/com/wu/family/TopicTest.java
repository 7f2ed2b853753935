/*
 * Tests today's topic under Robolectric, with each case reading the topic from the same endpoint
 * the screens use and comparing what the screens show with that JSON. The cases follow three
 * routes: the cover screen listing the topic and joining it, the launch screen choosing between
 * the cover and the main screen, and a login that opens the topic dialog and then goes through the
 * album, crop, photo editor and publish screens. Screens are not started by the runner. Each test
 * takes the intent an activity recorded and builds the next activity from it, so the steps must
 * run in the order written. assertJoins, text and png are shared by the cases.
 */
package com.wu.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wu.family.login.LoginActivity;
import com.wu.family.more.MoreActivity;
import com.wu.family.publish.IConfigInfo;
import com.wu.family.publish.PublishActivity;
import com.wu.family.publish.photo.PhotoEditorActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Today's topic: the cover screen and the topic dialog show it, and joining it goes on to publishing. */
@RunWith(RobolectricTestRunner.class)
public class TopicTest {

	/**
	 * Runs once before this class's tests so every request below reaches the server that
	 * TestApp.host starts.
	 */
	@BeforeClass
	public static void server() {
		TestApp.host();
	}

	@Test
	public void coverShowsTheTopicAndJoiningOpensPhotoPublishing() throws Exception {
		// The expected subject, message, entries and topicid come from the server itself, so the
		// assertions follow whatever the data file holds rather than fixed text.
		JSONObject topic = StartTest.get("/dapi/space.php?do=topic&topicid=&perpage=20&page=1");
		TestApp.login("family_admin", "admin-password");
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
		ListView list = (ListView) cover.findViewById(R.id.listView);
		// Each poll moves the main looper on by 50 ms so the loaded result is delivered to the
		// views; the wait ends once the tips text equals the topic's message.
		TestApp.waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return text(cover, R.id.tvTips).equals(topic.optString("message"));
		});
		// The adapter holds one row beyond the topic's entries, so three entries would give a
		// count of four.
		assertEquals(1 + topic.getJSONArray("content").length(), list.getAdapter().getCount());
		assertFalse(TestApp.asksForMore(list)); // a page shorter than the 20 asked for is the last

		cover.findViewById(R.id.ivJoin).performClick();
		Intent publish = shadowOf(cover).getNextStartedActivity();
		assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
		assertJoins(topic.getString("topicid"), publish);
		assertNull(publish.getStringExtra("idtype")); // which would make it a repost
		// Nothing more may be started after the join, even once the main looper has run six more
		// seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // past the cover's own move on
		assertNull(shadowOf(cover).getNextStartedActivity());
	}

	@Test
	public void startShowsTheCoverUnlessTurnedOffInMore() {
		TestApp.login("family_admin", "admin-password");
		// With is_first and remember_password both false, the launch screen goes to the cover, and
		// skipping the cover then leads to login.
		StartTest.prefs().edit().putBoolean("is_first", false).putBoolean("remember_password", false).commit();
		Intent next = StartTest.next(Robolectric.buildActivity(LaunchActivity.class).setup().get());
		assertEquals(CoverActivity.class.getName(), next.getComponent().getClassName());
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class, next).setup().get();
		cover.findViewById(R.id.ivSkip).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(cover).getNextStartedActivity().getComponent().getClassName());

		// Once the password is remembered and the More option has been tapped, the launch screen
		// goes straight to the main screen instead of the cover.
		StartTest.prefs().edit().putBoolean("remember_password", true).commit();
		Robolectric.buildActivity(MoreActivity.class).setup().get().findViewById(R.id.llTodayTopic).performClick(); // 参加今日话题 off
		next = StartTest.next(Robolectric.buildActivity(LaunchActivity.class).setup().get());
		assertEquals(MainGroupActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void loginOpensTheTopicDialogOverTheMainScreenToJoinWithAPhoto() throws Exception {
		JSONObject topic = StartTest.get("/dapi/space.php?do=topic&topicid=&perpage=20&page=1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etAccount)).setText("family_admin");
		((EditText) login.findViewById(R.id.etPassword)).setText("admin-password");
		login.findViewById(R.id.btnLogin).performClick();
		// A one-element array lets the lambda keep the intent it found. Each
		// getNextStartedActivity call takes an intent off the record, so the poll's hit has to be
		// saved here.
		Intent[] over = new Intent[1]; // the last screen opened
		TestApp.waitUntil(() -> (over[0] = shadowOf(login).getNextStartedActivity()) != null);
		// The poll has already taken the dialog's intent, so this call gets the one started before
		// it, the main screen.
		assertEquals(MainGroupActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		DailyTopicDialogActivity dialog = Robolectric.buildActivity(DailyTopicDialogActivity.class, over[0]).setup().get();
		TestApp.waitUntil(() -> text(dialog, R.id.tvSubject).equals(topic.optString("subject")));
		assertEquals(topic.getString("message"), text(dialog, R.id.tvTips));

		dialog.findViewById(R.id.llBelow).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 从相册选择
		// The same file URI answers both the album pick and the crop, so both steps receive a
		// readable PNG.
		Intent photo = new Intent().setData(Uri.fromFile(png()));
		// forResult takes the pending request, and receiveResult has to be given that same intent
		// for the dialog's result handler to see the reply. The crop request only exists once the
		// album reply has been handled, which is why it is fetched second.
		IntentForResult album = TestApp.forResult(dialog);
		shadowOf(dialog).receiveResult(album.intent, Activity.RESULT_OK, photo);
		IntentForResult crop = TestApp.forResult(dialog);
		shadowOf(dialog).receiveResult(crop.intent, Activity.RESULT_OK, photo);
		Intent editor = shadowOf(dialog).getNextStartedActivity();
		assertEquals(PhotoEditorActivity.class.getName(), editor.getComponent().getClassName());
		// After handing the photo to the editor, the dialog finishes itself.
		assertTrue(dialog.isFinishing());

		PhotoEditorActivity edit = Robolectric.buildActivity(PhotoEditorActivity.class, editor).setup().get();
		edit.findViewById(R.id.btnNext).performClick();
		Intent publish = shadowOf(edit).getNextStartedActivity();
		assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
		assertJoins(topic.getString("topicid"), publish);
	}

	/**
	 * Checks that the publish intent joins the topic: pidtype is photoid, and the serialized
	 * ConfigInfo carries the topic's id with the join flag set. Both the cover route and the
	 * dialog route must produce this.
	 */
	static void assertJoins(String topicid, Intent publish) {
		assertEquals("photoid", publish.getStringExtra("pidtype"));
		IConfigInfo config = (IConfigInfo) publish.getSerializableExtra("ConfigInfo");
		assertEquals(topicid, config.getTopicid());
		assertTrue(config.isJoinTopic());
	}

	/**
	 * Returns an empty string when the view is absent, so polls that compare with equals keep
	 * waiting instead of throwing before the layout holds the view.
	 */
	static String text(Activity a, int id) {
		TextView v = (TextView) a.findViewById(id);
		return v == null ? "" : v.getText().toString();
	}

	/**
	 * Writes a real 40 by 30 RGB PNG to a temporary file that is deleted when the JVM exits, so
	 * the code that decodes the picked photo gets a valid image.
	 */
	static File png() throws Exception {
		File f = File.createTempFile("topic", ".png");
		f.deleteOnExit();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}
}
