/*
 * Drives the message screens through Robolectric after TestApp.host() has run, and checks each
 * outcome both on screen and by asking the server over HTTP. The static helpers chain together:
 * openMessages signs the son in, opens the message tab and keeps the main screen in the static
 * field main; toMum builds the intent a conversation row sends; openConversation builds that
 * activity and waits for its first page. writes and lastStored put messages in and read them back
 * through TestApp.call. Every test that opens a conversation has mum write first, because
 * openConversation only returns once the list holds at least one row.
 */
package com.wu.family.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.wu.family.MainGroupActivity;
import com.wu.family.R;
import com.wu.family.TestApp;
import com.wu.family.feed.FeedData;
import com.wu.family.config.Urls;
import com.wu.family.feed.FeedDetailActivity;
import com.wu.family.model.RecomCardMsg;
import com.wu.family.model.RecomFeedMsg;
import com.wu.family.more.MoreFamilyListSelectActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Notices, conversations and pushed messages, as the data file's msg_son (1401) sees them; his mum
 * msg_mum (1402) and aunt msg_aunt (1405) write to him through the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	/**
	 * Account, password and uid are kept together so that logins (account and password) and server
	 * calls addressed by uid (touid) refer to the same user.
	 */
	static final String SON = "msg_son", SON_PASS = "son-pass", SON_UID = "1401";
	static final String MUM = "msg_mum", MUM_PASS = "mum-pass", MUM_UID = "1402";

	/**
	 * Runs once before any test in the class; TestApp.host() is also used later as the prefix
	 * expected in stored image links.
	 */
	@BeforeClass
	public static void server() {
		TestApp.host();
	}

	/** The main screen openMessages went through. */
	static MainGroupActivity main;

	/** Logs the son in and opens the message tab of the main screen. */
	static MsgDialogueListActivity openMessages() {
		// The activity is built from the intent TestApp.login returns, so the main screen starts
		// as the signed-in son, and it is kept in main for later checks on its tab label.
		main = Robolectric.buildActivity(MainGroupActivity.class, TestApp.login(SON, SON_PASS)).setup().get();
		// Clicking the tab labelled 消息 makes the main screen start the message list rather than
		// show it inline, so the test must find and build that activity itself.
		FeedData.text(main.getWindow().getDecorView(), "消息").performClick();
		// Skips any other activities the main screen started first; if the queue runs out,
		// getComponent is called on null, which throws and fails the test.
		Intent next;
		while (!(next = shadowOf(main).getNextStartedActivity()).getComponent().getClassName()
				.equals(MsgDialogueListActivity.class.getName()))
			;
		// The captured intent is replayed through buildActivity because Robolectric only records
		// started activities and does not launch them.
		return Robolectric.buildActivity(MsgDialogueListActivity.class, next).setup().get();
	}

	/** The conversation with mum, opened with the extras the conversation list sends. */
	static Intent toMum(Activity from) {
		// touid picks the other side of the conversation; the name extra is the title the
		// conversation list would pass.
		return new Intent(from, MsgDialogueDetailActivity.class).putExtra("touid", MUM_UID).putExtra("name", "妈妈");
	}

	/** Opens a conversation that has messages and waits for its first page. */
	static MsgDialogueDetailActivity openConversation(Intent intent) {
		// The list is empty until the first page arrives, so callers that read rows right after
		// this would otherwise see nothing.
		MsgDialogueDetailActivity detail = Robolectric.buildActivity(MsgDialogueDetailActivity.class, intent).setup().get();
		ListView list = (ListView) detail.findViewById(R.id.listView);
		TestApp.waitUntil(() -> list.getAdapter().getCount() > 0);
		return detail;
	}

	/**
	 * Signs in as the given account once and sends each message as its own private message to the
	 * son, in argument order, so the last argument is the newest message.
	 */
	static void writes(String account, String password, String... messages) {
		String auth = TestApp.auth(account, password);
		for (String m : messages)
			TestApp.call("cp.php?ac=pm&op=send", "touid", SON_UID, "message", m, "pmsubmit", "1", "m_auth", auth);
	}

	/** The last message stored between the son and mum, its quotes decoded. */
	static String lastStored() {
		try {
			// Reads the conversation from mum's side, so it covers messages in both directions,
			// whichever account sent them.
			JSONArray a = TestApp.call("space.php?do=pm&subop=view&touid=" + SON_UID + "&m_auth=" + TestApp.auth(MUM, MUM_PASS))
					.getJSONObject("data").getJSONArray("dialog");
			// Takes the last entry of dialog as the newest; an empty dialog gives index -1, which
			// throws a JSONException that becomes an AssertionError.
			return a.getJSONObject(a.length() - 1).getString("message").replace("__;F;__", "\"");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The son's unread notices on the server. */
	static int unread(String auth) {
		try {
			int n = 0;
			// Only pages 1 and 2 are counted; with 10 notices per page as the list shows, that
			// covers the 11 notices the first test creates.
			for (int page = 1; page <= 2; page++) {
				JSONArray a = TestApp.call("space.php?do=notice&page=" + page + "&m_auth=" + auth).getJSONArray("data");
				for (int i = 0; i < a.length(); i++)
					n += a.getJSONObject(i).getString("new").equals("1") ? 1 : 0;
			}
			return n;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void noticesPageMarkReadAndOpenWhatTheyAreAbout() throws Exception {
		String son = TestApp.auth(SON, SON_PASS), mum = TestApp.auth(MUM, MUM_PASS);
		// The son posts a photo so that mum's comments on it produce notices addressed to him.
		String photo = TestApp.call("cp.php?ac=photo", "subject", "全家福", "message", "全家福", "photosubmit", "1", "m_auth", son)
				.getJSONObject("data").getString("id");
		// Eleven comments are one more than the first page holds: the list first shows 10 notices,
		// and the 11th only appears after scrolling.
		for (int i = 1; i <= 11; i++)
			TestApp.call("do.php?ac=comment", "id", photo, "idtype", "photoid", "message", "评论" + i, "m_auth", mum);

		MsgDialogueListActivity messages = openMessages();
		messages.findViewById(R.id.tvNotice).performClick();
		MsgNoticeActivity notices = Robolectric.buildActivity(MsgNoticeActivity.class,
				shadowOf(messages).getNextStartedActivity()).setup().get();
		ListView list = (ListView) notices.findViewById(R.id.lvNotice);
		// The instanceof check comes before the cast because the adapter is only a
		// HeaderViewListAdapter once the list is set up; the count is taken from the wrapped
		// adapter so header and footer views are not counted.
		TestApp.waitUntil(() -> list.getAdapter() instanceof HeaderViewListAdapter
				&& ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 10);
		// Scrolling to the end loads the next page.
		TestApp.scrollToEnd(list);
		TestApp.waitUntil(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 11);

		// A notice offers its author and its post: the post opens and the notice is read.
		View row = FeedData.row(list, "评论11");
		assertTrue(row.findViewById(R.id.tvNewNum).isShown());
		assertTrue(((TextView) row.findViewById(R.id.tvContent)).getText().toString().contains("《全家福》"));
		row.performClick();
		AlertDialog choose = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Item 1 of the dialog is the post, given by its subject; the post is the item clicked
		// next.
		assertEquals("全家福", choose.getListView().getAdapter().getItem(1));
		shadowOf(choose).clickOnItem(1);
		Intent open = shadowOf(notices).getNextStartedActivity();
		assertEquals(FeedDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(photo, open.getStringExtra("id"));
		assertEquals("photoid", open.getStringExtra("idtype"));
		// Opening one of the 11 unread notices leaves 10 unread; the count is read from the
		// server, not from the screen.
		TestApp.waitUntil(() -> unread(son) == 10);

		// Back marks them all read.
		notices.findViewById(R.id.btnBack).performClick();
		TestApp.waitUntil(() -> unread(son) == 0);
	}

	@Test
	public void conversationListOpensAndDeletesAConversation() throws Exception {
		// The aunt's account (uid 1405) starts a conversation so that the list has a row to open
		// and delete.
		writes("msg_aunt", "aunt-pass", "记得带伞");
		MsgDialogueListActivity messages = openMessages();
		ListView list = (ListView) messages.findViewById(R.id.lvDialogue);
		TestApp.waitUntil(() -> FeedData.row(list, "记得带伞") != null);
		View row = FeedData.row(list, "记得带伞");
		// The row shows the name the son sees for this sender, not the sender's account name.
		assertEquals("姑姑", ((TextView) row.findViewById(R.id.tvUserName)).getText().toString());
		assertTrue(row.findViewById(R.id.tvNewNum).isShown());

		row.performClick();
		Intent open = shadowOf(messages).getNextStartedActivity();
		assertEquals(MsgDialogueDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1405", open.getStringExtra("touid"));

		row.performLongClick();
		// Item 0 of the long-click menu deletes the conversation.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		TestApp.waitUntil(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(FeedData.row(list, "记得带伞"));
		// After the row disappears, the server's conversation list is checked as well, so the
		// delete must have reached the server and not just the adapter.
		JSONArray left = TestApp.call("space.php?do=pm&m_auth=" + TestApp.auth(SON, SON_PASS)).getJSONArray("data");
		for (int i = 0; i < left.length(); i++)
			assertFalse(left.getJSONObject(i).getString("touid").equals("1405"));
	}

	@Test
	public void conversationPagesHistoryAndSendsText() throws Exception {
		// Twelve messages, 旧消息A to 旧消息L, since 'A' + i runs from A for i = 0 to L for i = 11.
		String[] older = new String[12];
		for (int i = 0; i < older.length; i++)
			older[i] = "旧消息" + (char) ('A' + i);
		writes(MUM, MUM_PASS, older);
		MsgDialogueDetailActivity detail = openConversation(toMum(openMessages()));
		ListView list = (ListView) detail.findViewById(R.id.listView);
		// Only 10 of the 12 show at first, the newest ones, so L is present and A is not.
		assertEquals(10, list.getAdapter().getCount());
		assertNotNull(FeedData.row(list, "旧消息L"));
		// At the top the earlier page comes in above.
		list.setSelection(0);
		ShadowLooper.idleMainLooper();
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// At least 12 rather than exactly 12, so any earlier messages in this conversation do not
		// fail the test.
		TestApp.waitUntil(() -> list.getAdapter().getCount() >= 12);
		assertNotNull(FeedData.row(list, "旧消息A"));

		EditText et = (EditText) detail.findViewById(R.id.etMsg);
		int shown = list.getAdapter().getCount();
		// Text of only spaces counts as empty: btnFace, which sends here, shows a toast and adds
		// no row, so the count stays at shown.
		et.setText("  ");
		detail.findViewById(R.id.btnFace).performClick();
		assertEquals("请输入信息内容！", ShadowToast.getTextOfLatestToast());
		assertEquals(shown, list.getAdapter().getCount());

		et.setText("今晚回家吃饭");
		detail.findViewById(R.id.btnFace).performClick();
		// The sent row appears before the server answers, with its pdRightSending indicator
		// showing; the wait ends only once that indicator has gone.
		TestApp.waitUntil(() -> {
			View row = FeedData.row(list, "今晚回家吃饭");
			return row != null && !row.findViewById(R.id.pdRightSending).isShown();
		});
		assertTrue(FeedData.row(list, "今晚回家吃饭").findViewById(R.id.llRight).isShown());
		// The text must also be the newest message on the server, not just shown locally.
		assertEquals("今晚回家吃饭", lastStored());
	}

	@Test
	public void conversationSendsAPhotoACardAndRecommendsAPost() throws Exception {
		// A RecomFeedMsg passed as the RecomFeedModel extra makes the conversation send a post
		// recommendation as soon as it opens.
		RecomFeedMsg post = new RecomFeedMsg();
		post.setId("123");
		post.setIdtype("photoid");
		post.setUid(MUM_UID);
		post.setSubject("春游照片");
		MsgDialogueDetailActivity detail = openConversation(toMum(openMessages()).putExtra("RecomFeedModel", post));
		ListView list = (ListView) detail.findViewById(R.id.listView);
		TestApp.waitUntil(() -> FeedData.row(list, "春游照片") != null);
		// The stored message is JSON whose quotes lastStored has restored, so the type field can
		// be matched as text.
		assertTrue(lastStored().contains("\"type\":\"feed\""));

		// ivMore is clicked before ivPic, which is how the photo picker is reached.
		detail.findViewById(R.id.ivMore).performClick();
		detail.findViewById(R.id.ivPic).performClick();
		// The intent the activity started for a result; it is handed back with the chosen image
		// below.
		Intent pick = TestApp.forResult(detail).intent;
		Uri uri = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 600 by 400 PNG is encoded so that the activity has image bytes to read from the
		// content resolver.
		Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The resolver returns these bytes for the uri that the pick result hands back.
		shadowOf(detail.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		TestApp.waitUntil(() -> lastStored().contains("\"type\":\"image\""));
		// The stored image message carries a link under the server's /attachment/ path, so the
		// upload finished before the message was sent.
		assertTrue(lastStored().contains(TestApp.host() + "/attachment/"));

		detail.findViewById(R.id.ivCard).performClick();
		Intent select = TestApp.forResult(detail).intent;
		assertEquals(MoreFamilyListSelectActivity.class.getName(), select.getComponent().getClassName());
		RecomCardMsg card = new RecomCardMsg();
		card.setUid("1405");
		card.setName("姑姑");
		card.setUsername("msg_aunt");
		// Returning the card under the RecomCardModel extra is how the selection screen's answer
		// reaches the conversation, which then sends a card message.
		shadowOf(detail).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("RecomCardModel", card));
		TestApp.waitUntil(() -> lastStored().contains("\"type\":\"card\""));
		// The card row is found by the name on the card and carries the title 名片 in tvRTitle.
		assertEquals("名片", ((TextView) FeedData.row(list, "姑姑").findViewById(R.id.tvRTitle)).getText().toString());
	}

	@Test
	public void aFailedMessageIsResent() throws Exception {
		// Gives the conversation a message so that openConversation's wait for a first row can
		// end.
		writes(MUM, MUM_PASS, "路上小心");
		MsgDialogueDetailActivity detail = openConversation(toMum(openMessages()));
		ListView list = (ListView) detail.findViewById(R.id.listView);
		// The session ends while writing (signed out on the server): the message fails.
		TestApp.call("do.php?ac=logout&m_auth=" + Urls.M_AUTH);
		((EditText) detail.findViewById(R.id.etMsg)).setText("到家了");
		// With the session ended on the server, this send must fail: the row keeps its text and
		// shows ivRightSendFail.
		detail.findViewById(R.id.btnFace).performClick();
		TestApp.waitUntil(() -> {
			View row = FeedData.row(list, "到家了");
			return row != null && row.findViewById(R.id.ivRightSendFail).isShown();
		});
		assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		// Signs in again so that the resend has a live session.
		TestApp.login(SON, SON_PASS);

		FeedData.row(list, "到家了").performLongClick();
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Item 1 of the long-click menu on a failed message is 重发, which the test then clicks.
		assertEquals("重发", menu.getListView().getAdapter().getItem(1));
		shadowOf(menu).clickOnItem(1);
		// Success shows as both the sending indicator and the failure icon being hidden; the same
		// row is resent, not a new one added.
		TestApp.waitUntil(() -> {
			View row = FeedData.row(list, "到家了");
			return row != null && !row.findViewById(R.id.pdRightSending).isShown()
					&& !row.findViewById(R.id.ivRightSendFail).isShown();
		});
		assertEquals("到家了", lastStored());
	}

	@Test
	public void aPushedMessageReachesTheOpenConversationOrTheBadge() throws Exception {
		// The push service's notification builder must use the app icon for the status bar.
		assertEquals(R.drawable.family_icon, JPushInterface.notificationBuilder.statusBarDrawable);
		writes(MUM, MUM_PASS, "在吗");
		MsgDialogueDetailActivity detail = openConversation(toMum(openMessages()));
		ListView list = (ListView) detail.findViewById(R.id.listView);
		// The push names mum's uid, which matches the open conversation's touid, so the message is
		// added to its list once the looper has run.
		detail.sendBroadcast(push(MUM_UID, "饭在锅里"));
		ShadowLooper.idleMainLooper();
		assertNotNull(FeedData.row(list, "饭在锅里"));

		// A push from another uid (1405) is not shown in mum's conversation; instead it raises the
		// count on the tab of main, the screen openMessages kept.
		detail.sendBroadcast(push("1405", "周末来玩"));
		ShadowLooper.idleMainLooper();
		assertNull(FeedData.row(list, "周末来玩"));
		assertNotNull(FeedData.text(main.getWindow().getDecorView(), "消息(1)"));
	}

	/** What the push service sends for a new private message from uid. */
	static Intent push(String uid, String message) {
		// The category, message text and a JSON extra holding the sender's uid are what the app's
		// receiver reads from a push.
		return new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory("com.wu.family")
				.putExtra(JPushInterface.EXTRA_MESSAGE, message)
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"uid\":\"" + uid + "\"}");
	}
}
