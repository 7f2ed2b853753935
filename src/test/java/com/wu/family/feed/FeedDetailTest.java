/*
 * Tests the post detail screen against posts made through FeedData, after mum and dad are made
 * family once for the class. Most tests publish as dad, then open the detail signed in as mum with
 * the extras a timeline row sends. They act on the screen and check both its comment list and what
 * the server stores, read back through space.php with dad's auth. Two tests go through the
 * timeline instead, and one of them hands the detail's result back to it.
 */
package com.wu.family.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.media.voice_rcd.AudioRecordView;
import com.wu.family.R;
import com.wu.family.TestApp;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A post's detail screen (FeedDetailActivity): photo, diary, video and event posts, their comments, and the links screen. */
@RunWith(RobolectricTestRunner.class)
public class FeedDetailTest {
	/**
	 * Set by show(), so it always refers to the last screen opened.
	 */
	private FeedDetailActivity detail;
	private ListView comments;

	@BeforeClass
	public static void family() {
		TestApp.host();
		// Joins mum and dad as family once for the whole class, before any test publishes.
		FeedData.family();
	}

	private static String dad() {
		// Logs in again on each call and returns the m_auth from that reply.
		return FeedData.auth(FeedData.DAD, FeedData.DAD_PASS);
	}

	private static String mum() {
		return FeedData.auth(FeedData.MUM, FeedData.MUM_PASS);
	}

	private static void comment(String auth, String id, String message) {
		// Every comment here is sent with idtype blogid, the photo post's included.
		FeedData.post("do.php?ac=comment", "id", id, "idtype", "blogid", "message", message, "m_auth", auth);
	}

	private static JSONArray stored(String id) {
		// The server's stored comments, read with dad's auth and independent of what the screen
		// shows.
		return (JSONArray) FeedData.get("space.php?do=comment&id=" + id + "&m_auth=" + dad());
	}

	/** Opens the detail of dad's post with the extras the timeline's rows send, signed in as mum. */
	private void open(String id, String idtype) {
		TestApp.login(FeedData.MUM, FeedData.MUM_PASS);
		// The owner's uid and position 0 go with the id and idtype, as a timeline row sends them;
		// the uid is dad's since the post is his.
		show(new Intent(RuntimeEnvironment.getApplication(), FeedDetailActivity.class).putExtra("id", id)
				.putExtra("idtype", idtype).putExtra("uid", FeedData.DAD_UID).putExtra("position", 0));
	}

	private void show(Intent intent) {
		detail = Robolectric.buildActivity(FeedDetailActivity.class, intent).setup().get();
		comments = (ListView) detail.findViewById(R.id.lvComments);
		// A filled author name marks the post as loaded; before that the comment list may still be
		// empty.
		TestApp.waitUntil(() -> !((TextView) detail.findViewById(R.id.tvUserName)).getText().toString().equals(""));
	}

	/** The comments the list holds (its rows less the header and the footer). */
	private int shown() {
		// The adapter count includes a header and a footer, so a count of 12 means 10 comments.
		return comments.getAdapter().getCount() - 2;
	}

	@Test
	public void timelineRowOpensThePhotoAndItsCommentPages() {
		String dad = dad();
		String id = FeedData.photo(dad, "全家福照片", 1);
		// Twelve comments, so the first page shows ten and the rest need a second page.
		for (int i = 1; i <= 12; i++)
			comment(dad, id, "第" + i + "条留言");
		FeedActivity feed = FeedData.timeline("全家福照片");
		FeedData.row((ListView) feed.findViewById(R.id.listView), "全家福照片").findViewById(R.id.tvDetail).performClick();
		show(TestApp.forResult(feed).intent);

		assertNotNull(FeedData.text(detail.findViewById(R.id.llMiddle), "全家福照片"));
		TestApp.waitUntil(() -> FeedData.row(comments, "第12条留言") != null);
		assertEquals(10, shown());
		// setSelection moves to the last row, and the scroll listener is then called with
		// SCROLL_STATE_IDLE, as at the end of a fling, to ask for the next page.
		comments.setSelection(comments.getCount() - 1);
		ShadowLooper.idleMainLooper();
		shadowOf(comments).getOnScrollListener().onScrollStateChanged(comments, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// 第1条留言 comes on the second page; once it shows, all 12 comments are held.
		TestApp.waitUntil(() -> FeedData.row(comments, "第1条留言") != null);
		assertEquals(12, shown());
	}

	@Test
	public void commentingReloadsTheCommentsOnceAndRefusesAnEmptyOne() {
		String id = FeedData.publish(dad(), "blog", "subject", "评论", "message", "<p>一篇日记</p>");
		comment(dad(), id, "沙发");
		open(id, "blogid");
		TestApp.waitUntil(() -> shown() == 1);

		EditText et = (EditText) detail.findViewById(R.id.etComment);
		// Blank text counts as empty: the screen shows the hint toast.
		et.setText("  ");
		detail.findViewById(R.id.btnSend).performClick();
		assertEquals(detail.getString(R.string.dialog_hint_comment), ShadowToast.getTextOfLatestToast());

		et.setText("写得真好");
		detail.findViewById(R.id.btnSend).performClick();
		TestApp.waitUntil(() -> FeedData.row(comments, "写得真好") != null);
		// The list reloads to 2 comments and the server holds exactly 2, so the comment was sent
		// once.
		assertEquals(2, shown());
		assertEquals(2, stored(id).length());
	}

	@Test
	public void ownCommentCanBeDeleted() {
		String id = FeedData.publish(dad(), "blog", "subject", "删评论", "message", "<p>删评论的日记</p>");
		comment(mum(), id, "说错话了");
		open(id, "blogid");
		TestApp.waitUntil(() -> FeedData.row(comments, "说错话了") != null);
		// Clicking one's own comment opens a menu whose item 0 deletes it; the server's count
		// reaching 0 is awaited before the list is checked.
		FeedData.row(comments, "说错话了").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 删除
		TestApp.waitUntil(() -> stored(id).length() == 0);
		assertEquals(0, shown());
	}

	@Test
	public void voiceCommentIsUploadedAndShown() throws Exception {
		String id = FeedData.publish(dad(), "blog", "subject", "语音评论", "message", "<p>说句话吧</p>");
		open(id, "blogid");
		// The switch button swaps the text box for the record button, and idling the looper lets
		// the swap finish before record() touches it.
		detail.findViewById(R.id.btnInputSwitch).performClick();
		ShadowLooper.idleMainLooper();
		FeedData.record((AudioRecordView) detail.findViewById(R.id.rcView), detail.findViewById(R.id.llRecord));
		TestApp.waitUntil(() -> shown() == 1);
		// The stored comment carries an attachment, and row 1, after the header at 0, shows the
		// audio view.
		assertTrue(stored(id).toString().contains("attachment"));
		assertTrue(comments.getChildAt(1).findViewById(R.id.audioCommentView).isShown());
	}

	@Test
	public void joiningAnEventLeavesItsComment() {
		String id = FeedData.publish(dad(), "event", "title", "野餐", "location", "人民公园", "starttime",
				"2030-5-1 10:0", "detail", "<p>带上水果</p>", "classid", "1");
		open(id, "eventid");
		// An event opened with idtype eventid shows its location in the title line.
		assertTrue(((TextView) detail.findViewById(R.id.tvTitle)).getText().toString().contains("地点：人民公园"));
		detail.findViewById(R.id.btnComment).performClick();
		// The join button asks for confirmation, and the positive button joins; joining leaves a
		// 参与了活动 comment on screen and on the server.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitUntil(() -> FeedData.row(comments, "参与了活动") != null);
		assertTrue(stored(id).toString().contains("参与了活动"));
	}

	@Test
	public void diaryLinkOpensTheLinkScreen() {
		String id = FeedData.publish(dad(), "blog", "subject", "链接", "message",
				"<p><a href=\"http://127.0.0.1/bbs.php?tid=7\">论坛</a></p>");
		open(id, "blogid");
		WebView web = (WebView) detail.findViewById(R.id.webView);
		// The web view's client is called directly with the link, as a tap in the page would; the
		// screen starts FeedDeitailBBSActivity in response.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/bbs.php?tid=7");

		Intent link = shadowOf(detail).getNextStartedActivity();
		assertEquals(FeedDeitailBBSActivity.class.getName(), link.getComponent().getClassName());
		FeedDeitailBBSActivity bbs = Robolectric.buildActivity(FeedDeitailBBSActivity.class, link).setup().get();
		// The link screen appends mum's uid before loading, giving ...tid=7&uid=51.
		assertEquals("http://127.0.0.1/bbs.php?tid=7&uid=" + FeedData.MUM_UID,
				shadowOf((WebView) bbs.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void videoCoverOpensTheVideo() {
		String id = FeedData.publish(dad(), "video", "subject", "宝宝唱歌", "message", "宝宝唱歌",
				"picids", FeedData.upload(dad()), "videourl", "http://127.0.0.1/video/7.mp4");
		open(id, "videoid");
		// Clicking the cover starts an ACTION_VIEW intent whose data is the video URL.
		detail.findViewById(R.id.pic).performClick();
		Intent video = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://127.0.0.1/video/7.mp4", video.getDataString());
	}

	@Test
	public void ownerDeletesThePostAndTheTimelineDropsIt() {
		String id = FeedData.publish(mum(), "blog", "subject", "删帖", "message", "详情里删掉");
		FeedActivity feed = FeedData.timeline("详情里删掉");
		ListView list = (ListView) feed.findViewById(R.id.listView);
		FeedData.row(list, "详情里删掉").findViewById(R.id.tvDetail).performClick();
		Intent open = TestApp.forResult(feed).intent;
		show(open);

		// btnFace opens a popup whose btnDelete deletes the post; the screen finishes after that.
		detail.findViewById(R.id.btnFace).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btnDelete).performClick();
		TestApp.waitUntil(() -> detail.isFinishing());
		// The server answers this message for a blog that no longer exists.
		assertEquals("内容不存在或已被删除", FeedData.reply("space.php?do=blog&id=" + id + "&m_auth=" + mum()).optString("msg"));
		// The detail's result code and intent are handed to the timeline as if it had returned,
		// and the timeline must then drop the row.
		shadowOf(feed).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertNull(FeedData.row(list, "详情里删掉"));
	}

	@Test
	public void ownerDeletesAVideoPost() {
		String id = FeedData.publish(mum(), "video", "subject", "删视频", "message", "删视频", "picids",
				FeedData.upload(mum()), "videourl", "http://127.0.0.1/video/8.mp4");
		TestApp.login(FeedData.MUM, FeedData.MUM_PASS);
		// Opened with uid 51, mum's own, since she owns this video post.
		show(new Intent(RuntimeEnvironment.getApplication(), FeedDetailActivity.class).putExtra("id", id)
				.putExtra("idtype", "videoid").putExtra("uid", FeedData.MUM_UID).putExtra("position", 0));

		detail.findViewById(R.id.btnFace).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btnDelete).performClick();
		TestApp.waitUntil(() -> detail.isFinishing());
		assertEquals("内容不存在或已被删除", FeedData.reply("space.php?do=video&id=" + id + "&m_auth=" + mum()).optString("msg"));
	}

	@Test
	public void deletedPostShowsTheServersMessage() {
		String id = FeedData.publish(dad(), "blog", "subject", "已删", "message", "马上删除");
		// The post is deleted on the server before the screen opens, so loading it yields the
		// server's message, shown as a toast.
		FeedData.post("cp.php?ac=blog&op=delete", "blogid", id, "deletesubmit", "1", "m_auth", dad());
		TestApp.login(FeedData.MUM, FeedData.MUM_PASS);
		Robolectric.buildActivity(FeedDetailActivity.class, new Intent().putExtra("id", id).putExtra("idtype", "blogid")
				.putExtra("uid", FeedData.DAD_UID).putExtra("position", 0)).setup();
		TestApp.waitUntil(() -> "内容不存在或已被删除".equals(ShadowToast.getTextOfLatestToast()));
	}
}
