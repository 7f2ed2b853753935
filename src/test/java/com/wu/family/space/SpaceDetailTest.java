/*
 * Tests SpaceDetailActivity, which pages through one space's posts in a ViewPager; each test logs
 * in again and keeps an auth token for direct server calls. open() builds the activity from uid
 * and tagid and waits until the pager has pages. page() lays each pager child out and searches its
 * text views through shows() and find() until one shows the wanted subject. Tests then act on that
 * page or on the activity's own buttons and popups, and check the result on screen and through
 * firstPost(), post(), comments() or other server calls.
 */
package com.wu.family.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.media.voice_rcd.AudioRecordView;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.wu.family.R;
import com.wu.family.TestApp;
import com.wu.family.feed.FeedData;
import com.wu.family.dailytopic.SpaceWaterfallActivity;
import com.wu.family.dailytopic.SpaceFlowView;
import com.wu.family.model.RepostFeed;
import com.wu.family.more.MoreFamilyListSelectActivity;
import com.wu.family.publish.PublishActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A space's posts paged one by one (SpaceDetailActivity, SpaceViewPager2), as user 1201. */
@RunWith(RobolectricTestRunner.class)
public class SpaceDetailTest {
	static final String ME = "13800001201", PASS = "space-pass";
	/**
	 * Set for each test by login() and used in the server queries below.
	 */
	String auth;

	@BeforeClass
	public static void server() {
		TestApp.host();
	}

	@Before
	public void login() {
		TestApp.login(ME, PASS);
		auth = TestApp.auth(ME, PASS);
	}

	/** Opens a space as the post detail does (FeedDetailActivity: uid and tagid) and waits for its posts. */
	static SpaceDetailActivity open(String uid, String tagid) {
		Intent intent = new Intent().putExtra("uid", uid).putExtra("tagid", tagid);
		SpaceDetailActivity detail = Robolectric.buildActivity(SpaceDetailActivity.class, intent).setup().get();
		TestApp.waitUntil(() -> count(detail) > 0);
		return detail;
	}

	static int count(SpaceDetailActivity detail) {
		return ((ViewPager) detail.findViewById(R.id.picViewPager)).getAdapter().getCount();
	}

	/** Waits for the page that shows this post's subject. */
	static View page(SpaceDetailActivity detail, String subject) {
		// The pager's children are only the pages it has created so far, so the wanted page may
		// need polling.
		ViewGroup pager = detail.findViewById(R.id.picViewPager);
		View[] found = new View[1];
		TestApp.waitUntil(() -> {
			for (int i = 0; i < pager.getChildCount(); i++)
				if (shows(pager.getChildAt(i), subject))
					return (found[0] = pager.getChildAt(i)) != null;
			return false;
		});
		return found[0];
	}

	/** Whether a text view under v (laid out, as on the screen) shows this text. */
	static boolean shows(View v, String text) {
		// Uses the same 480 by 4000 layout as AlbumsTest.row before searching the page.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 4000);
		return find(v, text);
	}

	static boolean find(View v, String text) {
		// Depth-first search: only a shown TextView whose whole text equals the target matches.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown())
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (find(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/** The id of the newest post of an album (the first page). */
	String firstPost(String uid, String tagid) throws Exception {
		return TestApp.call("space.php?do=familyspace&view=me&uid=" + uid + "&tagid=" + tagid + "&m_auth=" + auth)
				.getJSONObject("data").getJSONArray("feedlist").getJSONObject(0).getString("id");
	}

	JSONObject post(String id) throws Exception {
		return TestApp.call("space.php?do=photo&id=" + id + "&m_auth=" + auth).getJSONObject("data");
	}

	/**
	 * idtype is fixed to photoid, so this reads comments of photo posts only.
	 */
	String comments(String id) {
		return TestApp.call("space.php?do=comment&idtype=photoid&id=" + id + "&m_auth=" + auth).toString();
	}

	@Test
	public void pagingLoadsTheNextPostsOfTheSpaceOnly() {
		// Opened from the waterfall of one album, which hands over its list...
		Intent intent = new Intent().putExtra("uid", "1201").putExtra("tagid", "1211").putExtra("tagname", "海边旅行")
				.putExtra("tagtype", "album");
		SpaceWaterfallActivity waterfall = Robolectric.buildActivity(SpaceWaterfallActivity.class, intent).setup().get();
		ViewGroup columns = waterfall.findViewById(R.id.waterfall_container);
		// Waits until the first column holds at least one flow view to click.
		TestApp.waitUntil(() -> columns.getChildCount() > 0 && ((ViewGroup) columns.getChildAt(0)).getChildCount() > 0);
		((SpaceFlowView) ((ViewGroup) columns.getChildAt(0)).getChildAt(0)).performClick();
		SpaceDetailActivity fromWaterfall = Robolectric
				.buildActivity(SpaceDetailActivity.class, shadowOf(waterfall).getNextStartedActivity()).setup().get();
		// Opened from the waterfall, the detail holds exactly two pages.
		TestApp.waitUntil(() -> count(fromWaterfall) == 2);

		// ...then another space opened from a post: its own posts only, ten at a time.
		SpaceDetailActivity detail = open("71", "19071");
		// Another space opens with ten pages, the first showing the newest post.
		assertEquals(10, count(detail));
		page(detail, "宝宝11");
		ViewPager pager = detail.findViewById(R.id.picViewPager);
		// Moving to page i waits for more than i pages, so nearing the end has to load further
		// posts; after page 10 the adapter holds 11, the last showing the oldest post.
		for (int i = 1; i <= 10; i++) {
			pager.setCurrentItem(i, true);
			int at = i;
			TestApp.waitUntil(() -> count(detail) > at);
		}
		assertEquals(11, count(detail));
		page(detail, "宝宝1");
	}

	@Test
	public void likeFromTheFirstPage() throws Exception {
		String id = firstPost("1201", "1211");
		SpaceDetailActivity detail = open("1201", "1211");
		View first = page(detail, "日落");
		// The liker's name shows on the page at once, and the server is then polled until the
		// post's mylove is 1.
		first.findViewById(R.id.v2_3detail_btn_like).performClick();
		TextView likers = first.findViewById(R.id.v2_3tvCommentTips);
		assertEquals("小宇", likers.getText().toString());
		TestApp.waitUntil(() -> {
			try {
				return post(id).getInt("mylove") == 1;
			} catch (Exception e) {
				// The checked exception is wrapped because the polling lambda cannot throw it.
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void textAndVoiceComments() throws Exception {
		String id = firstPost("1201", "1211");
		SpaceDetailActivity detail = open("1201", "1211");
		View first = page(detail, "日落");
		((EditText) detail.findViewById(R.id.etComment)).setText("真美");
		detail.findViewById(R.id.btnSend).performClick();
		// shows() lays the page out again on every poll, so a comment added later is found.
		TestApp.waitUntil(() -> shows(first, "真美"));
		assertTrue(comments(id).contains("真美"));

		detail.findViewById(R.id.btnInputSwitch).performClick();
		// Switching to voice input is idled through before FeedData.record drives the record view;
		// the server's comments then gain an attachment.
		ShadowLooper.idleMainLooper();
		FeedData.record((AudioRecordView) detail.findViewById(R.id.rcView), detail.findViewById(R.id.llRecord));
		TestApp.waitUntil(() -> comments(id).contains("attachment"));
	}

	/** The popup's button of this id, after the popup was opened. */
	static void popupButton(int id) {
		// Takes the application's latest popup, so it must be opened just before this is called.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(id).performClick();
	}

	@Test
	public void shareToWeiboAndWeChat() throws Exception {
		String id = firstPost("1201", "1211");
		SpaceDetailActivity detail = open("1201", "1211");
		page(detail, "日落").findViewById(R.id.v2_3detail_btn_more).performClick();
		// Counting before and after keeps requests recorded by other tests out of the check; the
		// new request sits at the old size's index.
		int weibo = WeiboShareSDK.sent.size();
		popupButton(R.id.btnSinaWB);
		assertEquals(weibo + 1, WeiboShareSDK.sent.size());
		SendMultiMessageToWeiboRequest toWeibo = (SendMultiMessageToWeiboRequest) WeiboShareSDK.sent.get(weibo);
		assertTrue(toWeibo.multiMessage.mediaObject.actionUrl.endsWith("photoid=" + id));

		// btnFace opens another popup; its friend-circle button must send a timeline-scene request
		// whose URL ends with the post id.
		detail.findViewById(R.id.btnFace).performClick();
		int wx = WXAPIFactory.sent.size();
		popupButton(R.id.btnWXFriendCircle);
		SendMessageToWX.Req toWx = WXAPIFactory.sent.get(wx);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, toWx.scene);
		assertTrue(((WXWebpageObject) toWx.message.mediaObject).webpageUrl.endsWith("photoid=" + id));
	}

	@Test
	public void repostToFamilyAndToTheTimeline() throws Exception {
		// One's own post goes to family only.
		String mine = firstPost("1201", "1211");
		SpaceDetailActivity detail = open("1201", "1211");
		page(detail, "日落").findViewById(R.id.v2_3detail_btn_reblog).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The repost menu for one's own post has one item, which goes to the family list.
		assertEquals(1, menu.getListView().getAdapter().getCount());
		shadowOf(menu).clickOnItem(0);
		Intent toFamily = shadowOf(detail).getNextStartedActivity();
		assertEquals(MoreFamilyListSelectActivity.class.getName(), toFamily.getComponent().getClassName());
		// The model's text has each double quote written as __;F;__, so the token is replaced
		// before parsing it as JSON.
		String model = toFamily.getSerializableExtra("RecomFeedModel").toString().replace("__;F;__", "\"");
		assertEquals(mine, new JSONObject(model).getString("id"));

		// A family member's post can also be reposted to one's timeline.
		String theirs = firstPost("1202", "1221");
		SpaceDetailActivity other = open("1202", "1221");
		page(other, "青菜");
		// For a family member's post, item 1 of the repost menu opens PublishActivity with that
		// post as the RepostFeed.
		other.findViewById(R.id.btnRepost).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent toTimeline = shadowOf(other).getNextStartedActivity();
		assertEquals(PublishActivity.class.getName(), toTimeline.getComponent().getClassName());
		assertEquals(theirs, ((RepostFeed) toTimeline.getSerializableExtra("RepostFeed")).getId());
	}

	@Test
	public void deleteOwnPost() throws Exception {
		String id = firstPost("1201", "1214");
		SpaceDetailActivity detail = open("1201", "1214");
		page(detail, "老房子");
		detail.findViewById(R.id.btnFace).performClick();
		// After deleting, the pager holds no pages and the server answers the post's id with error
		// 1.
		popupButton(R.id.btnDelete);
		TestApp.waitUntil(() -> "删除帖子成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, count(detail));
		assertEquals(1, TestApp.call("space.php?do=photo&id=" + id + "&m_auth=" + auth).getInt("error"));
	}
}
