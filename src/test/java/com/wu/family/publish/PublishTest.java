/*
 * Drives PublishActivity end to end under Robolectric for several kinds of post, chosen by the
 * "pidtype" extra, and also covers photos coming from the editor, reposts and drafts. Each post is
 * checked on screen and again in what the server returns. Class setup runs TestApp.host() and
 * PublishData.family() once, and PublishData.start() runs before every test. Most tests follow one
 * path: open the activity with an intent, fill fields with text(), send(), confirm an album where
 * the kind asks for one, take the id from sentId() and fetch the stored post with
 * PublishData.detail() or a direct server call. The helpers poll or idle because loading and
 * sending finish after the clicks return.
 */
package com.wu.family.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.localphotodemo.SelectPhotoActivity;
import com.wu.family.FamilyApplication;
import com.wu.family.R;
import com.wu.family.TestApp;
import com.wu.family.alarm.database.Database;
import com.wu.family.model.AudioPhoto;
import com.wu.family.model.RepostFeed;
import com.wu.family.model.User;
import com.wu.family.more.MoreDraftBoxActivity;
import com.wu.family.publish.photo.PhotoEditorActivity;
import com.wu.family.utils.NetHelper;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PublishTest {

	@BeforeClass
	public static void family() {
		TestApp.host();
		PublishData.family();
	}

	@Before
	public void start() {
		PublishData.start();
	}

	/**
	 * setup() takes the activity through create, start, resume and visible, so its views exist and
	 * its start-up work has begun before the caller touches them.
	 */
	static PublishActivity open(Intent intent) {
		return Robolectric.buildActivity(PublishActivity.class, intent).setup().get();
	}

	/**
	 * The cast assumes the id names an EditText; an id missing from the layout makes setText fail
	 * with a NullPointerException.
	 */
	static void text(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Sends: the button, then the flip to the album picker or the send animation. */
	static void send(PublishActivity pub) {
		// The click only starts the send, so the idle that follows is needed before a caller can
		// see the album view or a finishing activity.
		pub.findViewById(R.id.btnOk).performClick();
		PublishData.idle(600);
	}

	/** Confirms the album the album picker shows once its list has loaded. */
	static void confirmAlbum(PublishActivity pub) {
		// Polls the gallery's adapter instead of using a fixed delay, because the album list
		// arrives later than the view.
		TestApp.waitUntil(() -> ((Gallery) pub.findViewById(R.id.glAlbum)).getAdapter() != null);
		// The OK button is looked up inside selectAlbumView because pub.findViewById(R.id.btnOk)
		// finds the send button that send() clicks.
		pub.findViewById(R.id.selectAlbumView).findViewById(R.id.btnOk).performClick();
		PublishData.idle(600);
	}

	/** The id the server gave the post just sent (FamilyApplication's model of it). */
	static String sentId() {
		FamilyApplication app = (FamilyApplication) RuntimeEnvironment.getApplication();
		// Polls the application's publish model until its id is non-empty, so callers only get an
		// id once the send has recorded one.
		TestApp.waitUntil(() -> !app.getPublishModel().getId().equals(""));
		return app.getPublishModel().getId();
	}

	/** Waits for the family list, then ticks dad in the family dialog. */
	static void tickDad(PublishActivity pub, View person) {
		// The family dialog lists the fetched family, so the friendlist fetch must finish first or
		// item 0 may not exist.
		PublishData.fetched(pub, "friendlist");
		person.performClick();
		// The title check makes sure the latest dialog is the family picker and not an earlier
		// dialog, such as the notice-type list opened just before in dailyReminderForMeAndDad.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("选择家人", String.valueOf(shadowOf(d).getTitle()));
		// Ticks the first entry only; the callers then expect that member's name on the screen or
		// the reminder to reach that member.
		shadowOf(d).clickOnItem(0);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PublishData.idle(0);
	}

	/**
	 * performClick sends no touch events, so a press and release are built by hand at the view's
	 * centre, with down time and event time both now.
	 */
	static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
				v.getWidth() / 2f, v.getHeight() / 2f, 0));
	}

	@Test
	public void photoPostFromTheEditorWithVoicePlaceFamilyAndAlbum() throws Exception {
		// The path from PublishData.jpeg feeds the editor's "path" extra and must come back
		// unchanged as image_1 in the timeline map.
		String path = PublishData.jpeg("picnic.jpg", 120, 90);
		PhotoEditorActivity editor = Robolectric
				.buildActivity(PhotoEditorActivity.class, new Intent().putExtra("path", path)).setup().get();
		text(editor, R.id.etDescription, "公园里的野餐");
		View record = editor.findViewById(R.id.llRecord);
		touch(record, MotionEvent.ACTION_DOWN);
		// The 1200 ms hold between down and up is longer than the one second the getAudioTime
		// assertion below requires.
		Thread.sleep(1200);
		touch(record, MotionEvent.ACTION_UP);
		editor.findViewById(R.id.btnNext).performClick();
		// PublishActivity is opened by hand from the editor's next started intent, which must
		// carry the description and the AudioPhoto.
		Intent next = shadowOf(editor).getNextStartedActivity();
		AudioPhoto audio = (AudioPhoto) next.getSerializableExtra("AudioPhoto");
		assertTrue(audio.getAudioTime() >= 1);
		// the microphone's stand-in records nothing: the clip it would have written
		FileOutputStream out = new FileOutputStream(audio.getAudioPath());
		out.write("#!AMR\n".getBytes());
		out.close();

		PublishActivity pub = open(next);
		assertEquals("公园里的野餐", ((EditText) pub.findViewById(R.id.etDescription)).getText().toString());
		tickDad(pub, pub.findViewById(R.id.llPerson));
		assertEquals("大伟", ((TextView) pub.findViewById(R.id.tvPerson)).getText().toString());
		// The map screen's intent is answered directly with RESULT_OK and name, lat and lon
		// extras; the name is what the server later stores as address.
		pub.findViewById(R.id.llLoction).performClick();
		Intent map = shadowOf(pub).getNextStartedActivity();
		shadowOf(pub).receiveResult(map, Activity.RESULT_OK,
				new Intent().putExtra("name", "人民公园").putExtra("lat", 31.2325).putExtra("lon", 121.4703));
		send(pub);
		// A photo post shows the album picker instead of sending at once, and the gallery has an
		// album selected before the user confirms.
		assertEquals(View.VISIBLE, pub.findViewById(R.id.selectAlbumView).getVisibility());
		TestApp.waitUntil(() -> ((Gallery) pub.findViewById(R.id.glAlbum)).getSelectedItem() != null);
		assertEquals("家庭相册",
				((SelectAlbumView.Album) ((Gallery) pub.findViewById(R.id.glAlbum)).getSelectedItem()).getTagname());
		confirmAlbum(pub);

		// the timeline shows the post at its top while it sends
		Map<String, Object> top = ((FamilyApplication) RuntimeEnvironment.getApplication()).getTempMap();
		// idtype and image_1 are read before sentId(), while the send may still be running.
		assertEquals("photoid", top.get("idtype"));
		assertEquals(path, top.get("image_1"));
		assertTrue(pub.isFinishing());
		JSONObject post = PublishData.detail("photo", sentId());
		assertEquals("公园里的野餐", post.getString("message"));
		assertEquals(1, post.getJSONArray("piclist").length());
		// soundurl starting with TestApp.host() shows the voice clip was stored on the same server
		// as the post.
		assertTrue(post.getString("soundurl").startsWith(TestApp.host()));
		assertEquals("人民公园", post.getString("address"));
		assertEquals("家庭相册", post.getJSONObject("tag").getString("tagname"));
	}

	@Test
	public void multiPhotoPostPicksPhotosOfTheDevice() throws Exception {
		// Two pictures of opposite shape, 64 by 48 and 48 by 64; PublishData.library makes them
		// the device photos the picker's grid shows at positions 0 and 1.
		String a = PublishData.jpeg("a.jpg", 64, 48), b = PublishData.jpeg("b.jpg", 48, 64);
		PublishData.library(a, b);
		PublishActivity pub = open(new Intent().putExtra("pidtype", "multiphotoid"));
		// Opening a multi-photo post starts the picker at once, and its "count" extra must be 9.
		Intent pick = shadowOf(pub).getNextStartedActivity();
		assertEquals(9, pick.getIntExtra("count", 0));

		SelectPhotoActivity picker = Robolectric.buildActivity(SelectPhotoActivity.class, pick).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.gridview);
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		picker.findViewById(R.id.btnOk).performClick();
		// The picker's result code and intent are handed back by hand, since both activities were
		// built separately.
		shadowOf(pub).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// Two picked photos give a gallery of three items.
		assertEquals(3, ((Gallery) pub.findViewById(R.id.glPhoto)).getAdapter().getCount());

		text(pub, R.id.etDescription, "两张合影");
		send(pub);
		confirmAlbum(pub);
		JSONObject post = PublishData.detail("photo", sentId());
		assertEquals(2, post.getJSONArray("piclist").length());
	}

	@Test
	public void diaryNeedsTextAndGoesToANewAlbum() throws Exception {
		PublishActivity pub = open(new Intent().putExtra("pidtype", "blogid"));
		PublishData.fetched(pub, "albumNames"); // else each send fetches again, and a late list resets the new album's choice
		send(pub);
		// The first send has an empty description, so it must stop at this toast.
		assertEquals("日记不能为空哦，随便写几句吧...", ShadowToast.getTextOfLatestToast());

		text(pub, R.id.etDescription, "今天宝宝第一次叫妈妈，全家都高兴坏了");
		send(pub);
		Gallery gallery = (Gallery) pub.findViewById(R.id.glAlbum);
		TestApp.waitUntil(() -> gallery.getAdapter() != null);
		// The last gallery position opens a dialog whose content view is an EditText for the new
		// album's name.
		int add = gallery.getAdapter().getCount() - 1;
		gallery.performItemClick(null, add, add);
		AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(create).getView()).setText("宝宝成长");
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for the selected item to be the new album, not just any selected item, before
		// confirming.
		TestApp.waitUntil(() -> gallery.getSelectedItem() != null
				&& "宝宝成长".equals(((SelectAlbumView.Album) gallery.getSelectedItem()).getTagname()));
		confirmAlbum(pub);

		JSONObject post = PublishData.detail("blog", sentId());
		// The subject is the first 12 characters of the message; the full-width comma counts as
		// one of them.
		assertEquals("今天宝宝第一次叫妈妈，全", post.getString("subject"));
		assertEquals("宝宝成长", post.getJSONObject("tag").getString("tagname"));
	}

	@Test
	public void letterGoesToTheChosenFamilyMember() throws Exception {
		PublishActivity pub = open(new Intent().putExtra("pidtype", "letterid"));
		text(pub, R.id.etDescription, "晚上早点回家吃饭");
		send(pub);
		// With text but no recipient, the send stops at this toast.
		assertEquals("请选择家人！", ShadowToast.getTextOfLatestToast());
		PublishData.fetched(pub, "friendlist");
		pub.findViewById(R.id.llLetterNames).performClick();
		// The letter's recipient list needs only a single click on item 0, with no positive
		// button.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		send(pub);
		// The reply's id is the new message's, as in the conversation.
		String id = sentId();
		assertEquals("发送成功！", ShadowToast.getTextOfLatestToast());

		// The conversation is read from dad's side with touid MUM_UID; its last message must be
		// this letter and carry the id sentId() returned.
		JSONArray dialog = PublishData.call("space.php?do=pm&subop=view&touid=" + PublishData.MUM_UID + "&m_auth="
				+ PublishData.auth(PublishData.DAD, PublishData.DAD_PASS)).getJSONObject("data").getJSONArray("dialog");
		assertEquals("晚上早点回家吃饭", dialog.getJSONObject(dialog.length() - 1).getString("message"));
		assertEquals(id, dialog.getJSONObject(dialog.length() - 1).getString("pmid"));
	}

	@Test
	public void eventWithDateAndTime() throws Exception {
		PublishActivity pub = open(new Intent().putExtra("pidtype", "eventid"));
		text(pub, R.id.etActName, "周末去爬山");
		pub.findViewById(R.id.etActTime).performClick();
		Calendar day = Calendar.getInstance();
		// The date dialog shows first, and the time dialog appears only after its OK, so the main
		// looper is idled before the next getLatestDialog().
		day.add(Calendar.DAY_OF_MONTH, 3);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		PublishData.idle(0);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 30);
		time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		PublishData.idle(0);
		// Month + 1 because Calendar counts months from 0, with no zero padding, so month index 0
		// and day 5 read "-1-5 9:30".
		String when = day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH)
				+ " 9:30";
		assertEquals(when, ((EditText) pub.findViewById(R.id.etActTime)).getText().toString());
		send(pub);

		JSONObject post = PublishData.detail("event", sentId());
		assertEquals("周末去爬山", post.getString("title"));
		// starttime is in seconds: the same unpadded text is parsed in the default time zone and
		// the milliseconds divided by 1000, so 9:30 sits 34200 seconds after that day's local
		// midnight.
		assertEquals(new SimpleDateFormat("y-M-d H:m").parse(when).getTime() / 1000, post.getLong("starttime"));
	}

	@Test
	public void videoLink() throws Exception {
		PublishActivity pub = open(new Intent().putExtra("pidtype", "videoid"));
		// For videoid, etActName holds the message and etActTime holds the video URL, which come
		// back as message and videourl.
		text(pub, R.id.etActName, "宝宝学走路");
		text(pub, R.id.etActTime, "http://video.example/walk.mp4");
		send(pub);
		JSONObject post = PublishData.detail("video", sentId());
		assertEquals("宝宝学走路", post.getString("message"));
		assertEquals("http://video.example/walk.mp4", post.getString("videourl"));
	}

	@Test
	public void dailyReminderForMeAndDad() throws Exception {
		PublishActivity pub = open(new Intent().putExtra("pidtype", "calendar"));
		send(pub);
		assertEquals("提醒内容不能为空哦！", ShadowToast.getTextOfLatestToast());
		text(pub, R.id.etDescription, "给宝宝喂维生素");
		pub.findViewById(R.id.llNoticeType).performClick();
		// Chooses item 1 of the notice-type list; the reminder is then looked up below with
		// repeat=1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		tickDad(pub, pub.findViewById(R.id.llNoticePerson));
		send(pub);
		String id = sentId();

		// Database is initialised on the test's application before asking it whether an alarm is
		// stored under the new id.
		Database.init(RuntimeEnvironment.getApplication());
		assertTrue(Database.isAlarmExist(id));
		String dad = PublishData.auth(PublishData.DAD, PublishData.DAD_PASS);
		// Today's date is written yyyy-M-d without padding, and the new reminder is expected as
		// the last entry of dad's list.
		JSONArray list = PublishData.call("cp.php?ac=calendar&op=getcalendar&repeat=1&date="
				+ new SimpleDateFormat("yyyy-M-d").format(new Date()) + "&m_auth=" + dad).getJSONObject("data")
				.getJSONArray("list");
		assertEquals("给宝宝喂维生素", list.getJSONObject(list.length() - 1).getString("subject"));
		// Reminding dad also leaves a message containing "notice" in the conversation, which is
		// polled since it may land after the send.
		TestApp.waitUntil(() -> PublishData.call("space.php?do=pm&subop=view&touid=" + PublishData.MUM_UID + "&m_auth="
				+ dad).toString().contains("notice"));
	}

	@Test
	public void repostOfAFamilyPostNeedsAnAlbum() throws Exception {
		String dad = PublishData.auth(PublishData.DAD, PublishData.DAD_PASS);
		// Makes a post to repost: a 40 by 30 bitmap is uploaded as Filedata with op uploadphoto as
		// dad, and its picid is then posted as a photo.
		String picid = new JSONObject(NetHelper.postWithBitmap(TestApp.host() + "/dapi/cp.php?ac=upload",
				Arrays.<NameValuePair>asList(new BasicNameValuePair("op", "uploadphoto"), new BasicNameValuePair("m_auth", dad)),
				"Filedata", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888))).getJSONObject("data").getString("picid");
		String id = PublishData.call("cp.php?ac=photo", "message", "海边日落", "picids", picid, "m_auth", dad)
				.getJSONObject("data").getString("id");
		String pic = PublishData.detail("photo", id).getString("pic");
		// what the timeline's repost menu hands on (FeedListAdapter)
		RepostFeed feed = new RepostFeed();
		feed.setIdtype("photoid");
		feed.setId(id);
		User user = new User();
		user.setUid(PublishData.DAD_UID);
		user.setName("大伟");
		feed.setUser(user);
		feed.setMessage("海边日落");
		feed.setPhotoUrls(new ArrayList<String>(Arrays.asList(pic)));
		// A repost is opened by idtype plus the RepostFeed extra rather than by pidtype.
		PublishActivity pub = open(new Intent().putExtra("idtype", "photoid").putExtra("RepostFeed", feed));
		text(pub, R.id.etDescription, "好美");
		// Album names are fetched first so the album dialog that follows a send with no album has
		// items to click.
		PublishData.fetched(pub, "albumNames");
		send(pub);
		// A send with no album stops at this toast and a dialog; picking item 0 chooses an album
		// for the second send.
		assertEquals(pub.getString(R.string.tips_msg_noset_tag), ShadowToast.getTextOfLatestToast());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		send(pub);

		// The repost shows on the timeline as rephotoid; on the server, fid links it to the
		// original and pic reuses the original's picture URL.
		assertEquals("rephotoid", ((FamilyApplication) RuntimeEnvironment.getApplication()).getTempMap().get("idtype"));
		JSONObject post = PublishData.detail("photo", sentId());
		assertEquals(id, post.getString("fid"));
		assertEquals(pic, post.getString("pic"));
		assertEquals("家庭相册", post.getJSONObject("tag").getString("tagname"));
	}

	@Test
	public void letterDraftIsSavedAndReopenedFromTheDraftBox() {
		PublishActivity pub = open(new Intent().putExtra("pidtype", "letterid"));
		text(pub, R.id.etDescription, "记得买牛奶");
		// Back with unsent text opens a dialog, where item 0 saves a draft and finishes the
		// activity.
		pub.findViewById(R.id.btnBack).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertTrue(pub.isFinishing());

		MoreDraftBoxActivity box = Robolectric.buildActivity(MoreDraftBoxActivity.class).setup().get();
		ListView list = (ListView) box.findViewById(R.id.listView);
		// The draft list fills later, so its adapter count is polled, and populateItems then makes
		// the list create child views so getChildAt(0) exists.
		TestApp.waitUntil(() -> list.getAdapter().getCount() > 0);
		shadowOf(list).populateItems();
		list.getChildAt(0).performClick();
		// Clicking the draft starts PublishActivity with an intent that must restore the saved
		// text.
		PublishActivity again = open(shadowOf(box).getNextStartedActivity());
		assertEquals("记得买牛奶", ((EditText) again.findViewById(R.id.etDescription)).getText().toString());
	}
}
