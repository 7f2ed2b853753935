/*
 * Exercises the timeline tab end to end. open signs mum in, builds MainGroupActivity, follows the
 * intent it starts into FeedActivity and waits for a row by text, leaving group, feed and list for
 * the test. Tests first post through FeedData as dad or mum, then drive a row's buttons, the
 * list's scroll and touch events, dialogs and activity results, and confirm the effect on screen
 * and by querying the server through FeedData. Asynchronous work is awaited with
 * TestApp.waitUntil, and timed UI such as the end of playback is advanced by idling the main
 * looper.
 */
package com.wu.family.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.media.voice_rcd.AudioRecordView;
import com.wu.family.MainGroupActivity;
import com.wu.family.R;
import com.wu.family.TestApp;
import com.wu.family.calendar.CalendarActivity;
import com.wu.family.model.RepostFeed;
import com.wu.family.publish.PublishActivity;
import com.wu.family.utils.audio.SoundMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The timeline tab (FeedActivity) and what a post's row offers: like, repost, delete, comments, voice clips. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
	/**
	 * Set by open, which every test below calls before touching them.
	 */
	private MainGroupActivity group;
	private FeedActivity feed;
	private ListView list;

	@BeforeClass
	public static void family() {
		TestApp.host();
		FeedData.family();
	}

	/** Logs mum in, opens the timeline as the main screen's first tab does and returns the row that shows text. */
	private View open(String text) {
		// TestApp.login returns the intent for the main screen, which is built directly from it.
		Intent main = TestApp.login(FeedData.MUM, FeedData.MUM_PASS);
		group = Robolectric.buildActivity(MainGroupActivity.class, main).setup().get();
		// The timeline is the activity the main screen starts; building it from that intent keeps
		// the extras the tab passes.
		feed = Robolectric.buildActivity(FeedActivity.class, shadowOf(group).getNextStartedActivity()).setup().get();
		list = (ListView) feed.findViewById(R.id.listView);
		TestApp.waitUntil(() -> FeedData.row(list, text) != null);
		// Looked up again after the wait, since the list may have rebuilt its row views.
		return FeedData.row(list, text);
	}

	private static String dad() {
		return FeedData.auth(FeedData.DAD, FeedData.DAD_PASS);
	}

	/**
	 * The bottom tabs are found by their 更多 label in the group's window; the comment tests expect
	 * it hidden while the comment bar is open.
	 */
	private boolean tabsShown() {
		return FeedData.text(group.getWindow().getDecorView(), "更多") != null;
	}

	@Test
	public void familyPostsShowByDayWithTheNewCount() {
		FeedData.photo(dad(), "宝宝第一次走路", 1);
		FeedData.publish(dad(), "blog", "subject", "周末日记", "message", "今天去了公园");
		// Both posts fall on the same day, and only one row per day carries the day header; the
		// asserts expect it on the blog, posted second.
		View blog = open("今天去了公园"), photo = FeedData.row(list, "宝宝第一次走路");

		assertEquals("爸爸", ((TextView) blog.findViewById(R.id.tvUserName)).getText().toString());
		assertTrue(blog.findViewById(R.id.llFeedDate).isShown());
		assertEquals("今天", ((TextView) blog.findViewById(R.id.tvFeedDate)).getText().toString());
		assertFalse(photo.findViewById(R.id.llFeedDate).isShown());
		// The new-post count reaches the timeline tab of the main screen.
		assertNotNull(FeedData.text(group.getWindow().getDecorView(), "动态("));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() {
		// Eleven posts are more than the first page shows, as the assertNull on post 1 confirms.
		for (int i = 1; i <= 11; i++)
			FeedData.publish(dad(), "blog", "subject", "翻页", "message", "翻页日记" + i + "号");
		open("翻页日记11号");
		assertNull(FeedData.row(list, "翻页日记1号"));

		// Selecting the last row and idling lays the list out at its end; the idle scroll state is
		// then delivered to the list's listener directly, which asks for the next page.
		list.setSelection(list.getCount() - 1);
		ShadowLooper.idleMainLooper();
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestApp.waitUntil(() -> FeedData.row(list, "翻页日记1号") != null);
	}

	@Test
	public void pullingDownShowsNewPosts() {
		FeedData.publish(dad(), "blog", "subject", "下拉", "message", "下拉之前的日记");
		open("下拉之前的日记");
		// Posted after the list loaded, so it stays off screen until a refresh.
		FeedData.publish(dad(), "blog", "subject", "下拉", "message", "下拉之后的日记");
		assertNull(FeedData.row(list, "下拉之后的日记"));

		list.setSelection(0);
		ShadowLooper.idleMainLooper();
		long t = SystemClock.uptimeMillis();
		// The first move takes the touch from the header row to the list, which then follows the finger.
		int[] ys = { 10, 60, 80, 1500, 1500 };
		// Event 0 is ACTION_DOWN at y 10, events 1 to 3 are ACTION_MOVE to 60, 80 and 1500, and
		// event 4 is ACTION_UP at 1500, each 50 ms after the last; the long drag is the pull that
		// refreshes.
		for (int i = 0; i < ys.length; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, i == 0 ? MotionEvent.ACTION_DOWN
					: i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 50, ys[i], 0));
		TestApp.waitUntil(() -> FeedData.row(list, "下拉之后的日记") != null);
	}

	@Test
	public void themePictureFromTheAlbumIsUploaded() throws Exception {
		FeedData.publish(dad(), "blog", "subject", "主题", "message", "换主题图那天");
		open("换主题图那天");
		// The theme picture opens a list of sources; item 1 is the album.
		feed.findViewById(R.id.ivThemePic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 从相册选择
		// The album choice was started for a result; forResult takes that queued request.
		Intent pick = TestApp.forResult(feed).intent;
		File photo = jpeg(new File(feed.getCacheDir(), "picked.jpg"));
		// Answers the album request with a real JPEG, as if the user had picked it.
		shadowOf(feed).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The album's photo goes through the crop screen, which writes its output.
		Intent crop = TestApp.forResult(feed).intent;
		// The crop request names its output file in the output extra; no crop screen runs, so the
		// test writes a JPEG there itself.
		Uri out = crop.getParcelableExtra("output");
		jpeg(new File(out.getPath()));
		shadowOf(feed).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(out));

		// The upload counts as done once the key made of mum's uid and ThemePicUrl holds a
		// non-empty URL; it must then match the filepath the server returns for her theme picture.
		String key = FeedData.MUM_UID + "ThemePicUrl";
		TestApp.waitUntil(() -> !feed.getSharedPreferences("user.config", 0).getString(key, "").equals(""));
		JSONObject theme = (JSONObject) FeedData.get("space.php?do=themepic&m_auth=" + FeedData.auth(FeedData.MUM, FeedData.MUM_PASS));
		assertEquals(feed.getSharedPreferences("user.config", 0).getString(key, ""), theme.getString("filepath"));
	}

	private static File jpeg(File f) throws Exception {
		// Parent directories are made first, since the crop output path may point into one that
		// doesn't exist yet.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	@Test
	public void dayHeaderOpensTheCalendarOnThatDay() {
		FeedData.publish(dad(), "blog", "subject", "日历", "message", "查日历的日记");
		View row = open("查日历的日记");
		// The day label starts CalendarActivity through the group, not the feed, with today's date
		// as yyyy-MM-dd, because the post was made today.
		row.findViewById(R.id.tvFeedDate).performClick();
		Intent calendar = shadowOf(group).getNextStartedActivity();
		assertEquals(CalendarActivity.class.getName(), calendar.getComponent().getClassName());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), calendar.getStringExtra("date"));
	}

	@Test
	public void likingAPostIsStoredAndNamesTheLiker() {
		String id = FeedData.publish(dad(), "blog", "subject", "点赞", "message", "请给我点个赞");
		View row = open("请给我点个赞");
		// The like, repost and comment buttons are reached through the row's show-more toggle,
		// which is pressed first.
		row.findViewById(R.id.ivShowMore).performClick();
		row.findViewById(R.id.likeitNum).performClick();

		String query = "space.php?do=blog&id=" + id + "&m_auth=" + dad();
		// The blog's JSON as dad sees it lists its likers; the wait ends when mum's uid appears
		// there.
		TestApp.waitUntil(() -> FeedData.get(query).toString().contains("\"uid\":\"" + FeedData.MUM_UID + "\""));
		// The row is looked up again because the list redraws after the like; its tips line then
		// names mum.
		assertEquals("妈妈", ((TextView) FeedData.row(list, "请给我点个赞").findViewById(R.id.tvCommentTips)).getText().toString());
	}

	@Test
	public void repostOpensThePublisherWithThePost() {
		String id = FeedData.photo(dad(), "转载这张照片", 1);
		View row = open("转载这张照片");
		row.findViewById(R.id.ivShowMore).performClick();
		// The repost button opens a list of targets; item 4 goes to the timeline.
		row.findViewById(R.id.repostNum).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4); // 转载到动态

		Intent publish = shadowOf(feed).getNextStartedActivity();
		assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
		RepostFeed repost = (RepostFeed) publish.getSerializableExtra("RepostFeed");
		assertEquals(id, repost.getId());
		assertEquals(FeedData.DAD_UID, repost.getUser().getUid());
		assertEquals(1, repost.getPhotoUrls().size());
		PublishActivity p = Robolectric.buildActivity(PublishActivity.class, publish).setup().get();
		assertEquals(p.getString(R.string.repulish_txt), ((TextView) p.findViewById(R.id.tvTitle)).getText().toString());
	}

	@Test
	public void deletingOwnPostRemovesIt() {
		String mum = FeedData.auth(FeedData.MUM, FeedData.MUM_PASS);
		String id = FeedData.publish(mum, "blog", "subject", "删除", "message", "要删掉的日记");
		View row = open("要删掉的日记");
		// On her own post tvAdditional asks for confirmation; the positive button confirms the
		// delete.
		row.findViewById(R.id.tvAdditional).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		TestApp.waitUntil(() -> "删除帖子成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(FeedData.row(list, "要删掉的日记"));
		// Once the post is deleted, the server's reply for it carries a not-found message in msg.
		assertEquals("内容不存在或已被删除", FeedData.reply("space.php?do=blog&id=" + id + "&m_auth=" + mum).optString("msg"));
	}

	/**
	 * The comments on a post as dad sees them, read back as a JSON array.
	 */
	private static JSONArray comments(String id) {
		return (JSONArray) FeedData.get("space.php?do=comment&id=" + id + "&m_auth=" + dad());
	}

	@Test
	public void commentBarSendsACommentAndRefusesAnEmptyOne() {
		String id = FeedData.publish(dad(), "blog", "subject", "评论", "message", "等你来评论");
		View row = open("等你来评论");
		row.findViewById(R.id.ivShowMore).performClick();
		row.findViewById(R.id.commentNum).performClick();
		// Idling runs the posted UI work so the bar is showing before it is checked.
		ShadowLooper.idleMainLooper();
		View bar = feed.findViewById(R.id.commentBarView);
		assertTrue(bar.isShown());
		assertFalse(tabsShown());

		EditText et = (EditText) bar.findViewById(R.id.etComment);
		// Whitespace only counts as empty: the hint toast appears and the server gets no comment.
		et.setText("   ");
		bar.findViewById(R.id.btnSend).performClick();
		assertEquals(feed.getString(R.string.dialog_hint_comment), ShadowToast.getTextOfLatestToast());
		assertEquals(0, comments(id).length());

		et.setText("宝宝真可爱");
		bar.findViewById(R.id.btnSend).performClick();
		TestApp.waitUntil(() -> comments(id).toString().contains("宝宝真可爱"));
		assertNotNull(FeedData.row(list, "宝宝真可爱"));
		// After a send the bar closes and the tabs come back.
		assertFalse(bar.isShown());
		assertTrue(tabsShown());
	}

	@Test
	public void commentBarSendsAVoiceComment() throws Exception {
		String id = FeedData.publish(dad(), "blog", "subject", "语音", "message", "等你说句话");
		View row = open("等你说句话");
		row.findViewById(R.id.ivShowMore).performClick();
		row.findViewById(R.id.commentNum).performClick();
		View bar = feed.findViewById(R.id.commentBarView);
		// btnInputSwitch turns the bar to voice input; FeedData.record then drives the recorder
		// view with the record control.
		bar.findViewById(R.id.btnInputSwitch).performClick();
		ShadowLooper.idleMainLooper();
		FeedData.record((AudioRecordView) bar.findViewById(R.id.rcView), bar.findViewById(R.id.llRecord));

		// A voice comment is stored with an attachment, so its JSON contains that word.
		TestApp.waitUntil(() -> comments(id).toString().contains("attachment"));
		assertTrue(FeedData.row(list, "等你说句话").findViewById(R.id.audioCommentView).isShown());
	}

	@Test
	public void voiceClipsOfAPostAndOfACommentPlayToTheEnd() throws Exception {
		String dad = dad();
		// Two sound uploads: one goes on dad's photo post, the other is sent as a comment with an
		// empty message, so the row has both a post clip and a comment clip.
		JSONObject clip = FeedData.uploadSound(dad), reply = FeedData.uploadSound(dad);
		String id = FeedData.publish(dad, "photo", "subject", "听听声音", "message", "听听声音",
				"picids", FeedData.upload(dad), "soundid", clip.getString("soundid"));
		FeedData.post("do.php?ac=comment", "id", id, "idtype", "photoid", "message", "", "soundid",
				reply.getString("soundid"), "m_auth", dad);
		// The player plays the clips from the files the sound cache downloads them to.
		for (JSONObject s : new JSONObject[] { clip, reply }) {
			new File(SoundMgr.SOUND_CACHE_PATH).mkdirs();
			// The cache file name is formatString applied to the sound URL, so the registered path
			// is the one the player opens.
			String path = SoundMgr.SOUND_CACHE_PATH + SoundMgr.getInstance().formatString(s.getString("soundurl"));
			// Registers each file as 1000 ms long, so playback ends inside the two seconds idled
			// below.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		View row = open("听听声音");

		ImageView play = (ImageView) row.findViewById(R.id.btnPlayOrPause);
		play.performClick();
		// Playing shows the pause icon; idling two seconds passes the 1000 ms clip, and completion
		// brings back the play icon.
		TestApp.waitUntil(() -> icon(play) == R.drawable.feed_btn_audiopause);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(R.drawable.feed_btn_audioplay, icon(play));

		View comment = row.findViewById(R.id.audioCommentView);
		ImageView icon = (ImageView) comment.findViewById(R.id.ivAudioIcon);
		comment.performClick();
		// The comment clip follows the same course with its own stop and play icons.
		TestApp.waitUntil(() -> icon(icon) == R.drawable.audio_btn_stop);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(R.drawable.audio_btn_play, icon(icon));
	}

	/**
	 * Tells icons apart by the resource id the shown drawable was created from.
	 */
	private static int icon(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}
}
