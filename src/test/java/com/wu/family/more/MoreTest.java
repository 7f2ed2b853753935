/*
 * Exercises the More tab end to end under Robolectric. Each test logs in through
 * MoreScreens.openMore, taps a row, and checks the screen it opens, the preferences it writes, or
 * what the server reports afterwards. Server replies arrive asynchronously, so their results are
 * awaited with TestApp.waitUntil or MoreScreens.toast. Checks that a screen makes locally, before
 * any request, are read from the latest toast at once. Dialogs are driven through
 * ShadowAlertDialog, and the main looper is idled after dialog buttons so that posted work runs.
 */
package com.wu.family.more;

import static com.wu.family.more.MoreScreens.next;
import static com.wu.family.more.MoreScreens.openMore;
import static com.wu.family.more.MoreScreens.text;
import static com.wu.family.more.MoreScreens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.wu.family.R;
import com.wu.family.TestApp;
import com.wu.family.config.Urls;
import com.wu.family.dailytopic.DailyTopicWaterfallActivity;
import com.wu.family.login.LoginActivity;
import com.wu.family.model.DraftBoxList;
import com.wu.family.model.DraftBoxModel;
import com.wu.family.publish.PublishActivity;
import com.wu.family.utils.DataUtil;
import com.wu.family.utils.NetHelper;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The More tab: the profile, its settings and the screens its rows open. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/**
	 * Once for the class, before the first test sends a request to the server.
	 */
	@BeforeClass
	public static void server() {
		TestApp.host();
	}

	@Test
	public void profileShowsTheAccount() {
		// This account has one member and no pending applications, and it has no child album, so
		// the child row stays hidden.
		MoreActivity more = openMore("13800001301");
		assertEquals("王小明", text(more, R.id.tvName));
		assertEquals("13800001301", text(more, R.id.tvTelePhone));
		assertEquals("1个", text(more, R.id.tvMemberNum));
		assertEquals("0个", text(more, R.id.tvApplyNum));
		assertEquals("2", text(more, R.id.tvAwardPersonNum));
		assertEquals(View.GONE, more.findViewById(R.id.llChildName).getVisibility());
	}

	@Test
	public void nameIsChanged() throws Exception {
		MoreActivity more = openMore("13800001307");
		more.findViewById(R.id.llName).performClick();
		// An empty name is rejected locally, and the toast shows the input-name hint string.
		nameDialog("");
		assertEquals(more.getString(R.string.dialog_hint_inputname), ShadowToast.getTextOfLatestToast());
		more.findViewById(R.id.llName).performClick();
		nameDialog("小丽");
		// The shown name changes only when the server's reply arrives, so the test polls for it.
		TestApp.waitUntil(() -> text(more, R.id.tvName).equals("小丽"));
		// Reads the profile back from the server, to prove the new name was stored and not only
		// shown.
		JSONObject setup = new JSONObject(NetHelper.getDateByHttpClient(Urls.getMoreInfo("")));
		assertEquals("小丽", setup.getJSONObject("data").getString("name"));
	}

	@Test
	public void pushTopicAndWeiboSwitches() {
		MoreActivity more = openMore("13800001307");
		SharedPreferences prefs = more.getSharedPreferences("user.config", Context.MODE_PRIVATE);
		// The push row writes pushable=false and sets JPushInterface.stopped; the second tap
		// clears stopped again.
		more.findViewById(R.id.llMsgPush).performClick();
		assertFalse(prefs.getBoolean("pushable", true));
		assertTrue(JPushInterface.stopped);
		more.findViewById(R.id.llMsgPush).performClick();
		assertFalse(JPushInterface.stopped);
		// Today's topic is joined until turned off, as the login and launch screens read it.
		assertTrue(more.findViewById(R.id.ivTopicOnOff).isSelected());
		// One tap turns the topic off, stored as join_today_topic=false.
		more.findViewById(R.id.llTodayTopic).performClick();
		assertFalse(prefs.getBoolean("join_today_topic", true));

		// No Weibo account is bound: the switch signs in to Weibo and binds the account.
		System.setProperty("family.weibo.uid", "1307001");
		try {
			more.findViewById(R.id.llSinaWeibo).performClick();
			toast("绑定微博成功");
		} finally {
			System.clearProperty("family.weibo.uid");
		}
		// The sharing key is the uid followed by share_sina, so for uid 1307 it is 1307share_sina.
		assertTrue(prefs.getBoolean("1307share_sina", false));
		// Bound now: the profile says so, and the switch only turns sharing off and on.
		MoreActivity again = openMore("13800001307");
		assertTrue(again.findViewById(R.id.ivSinaOnOff).isSelected());
		again.findViewById(R.id.llSinaWeibo).performClick();
		assertFalse(again.findViewById(R.id.ivSinaOnOff).isSelected());
		assertFalse(prefs.getBoolean("1307share_sina", true));
	}

	@Test
	public void logoutOpensLoginAndEndsTheSession() {
		MoreActivity more = openMore("13800001307");
		// The session token is kept before logout, so the check at the end can ask the server
		// about the old session.
		String auth = Urls.M_AUTH;
		more.findViewById(R.id.btnQuit).performClick();
		// Confirms the logout dialog; idling the looper afterwards lets the posted work start the
		// login screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent login = shadowOf(more).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(more.isFinishing());
		// Logout clears remember_password, so the login screen does not sign in again on its own.
		assertFalse(more.getSharedPreferences("user.config", Context.MODE_PRIVATE).getBoolean("remember_password", true));
		// Polls the verify endpoint with the old token until the server answers return 0, which
		// shows that the session has ended.
		TestApp.waitUntil(() -> NetHelper.getDateByHttpClient(Urls.getVerifyM_Auth(auth)).contains("\"return\":0"));
	}

	@Test
	public void checkForUpdateOffersTheNewVersion() {
		MoreActivity more = openMore("13800001301");
		more.findViewById(R.id.llCheckUpdate).performClick();
		// The update check is a network call, so the test waits for its dialog, which must offer
		// v1.1.
		TestApp.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("v1.1"));
	}

	@Test
	public void rowsOpenTopicTasksThemeHelpAndPoster() {
		MoreActivity more = openMore("13800001301");
		more.findViewById(R.id.llLookTodayTopic).performClick();
		Intent topic = shadowOf(more).getNextStartedActivity();
		assertEquals(DailyTopicWaterfallActivity.class.getName(), topic.getComponent().getClassName());
		// The topic screen is started with fromMore=true.
		assertTrue(topic.getBooleanExtra("fromMore", false));

		more.findViewById(R.id.llAwardPerson).performClick();
		ListView tasks = next(more, MoreAwardTaskActivity.class).findViewById(R.id.listView);
		// The award task list fills asynchronously and must reach two rows.
		TestApp.waitUntil(() -> tasks.getAdapter().getCount() == 2);

		more.findViewById(R.id.llTheme).performClick();
		ListView themes = next(more, MoreThemeActivity.class).findViewById(R.id.listView);
		shadowOf(themes).populateItems();
		// Tapping the third theme selects it and clears the mark on the first; the rows are laid
		// out again so the refreshed views are read.
		themes.getChildAt(2).performClick();
		shadowOf(themes).populateItems();
		assertEquals(View.VISIBLE, themes.getChildAt(2).findViewById(R.id.ivSelected).getVisibility());
		assertEquals(View.GONE, themes.getChildAt(0).findViewById(R.id.ivSelected).getVisibility());

		more.findViewById(R.id.llHelp).performClick();
		MoreWebActivity web = next(more, MoreWebActivity.class);
		assertEquals(more.getString(R.string.help), text(web, R.id.tvTitle));
		// The help row opens the web screen titled with the help string, loading a URL that ends
		// in blogid=2760.
		assertTrue(shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("blogid=2760"));

		more.findViewById(R.id.llPayingMem).performClick();
		Intent poster = shadowOf(more).getNextStartedActivity();
		// The paying-member row opens the poster screen with aboutWhat=about_vip, while About Us
		// opens a gallery with one image.
		assertEquals("about_vip", poster.getStringExtra("aboutWhat"));
		more.findViewById(R.id.llAboutUs).performClick();
		MoreAboutPosterActivity about = next(more, MoreAboutPosterActivity.class);
		assertEquals(1, ((Gallery) about.findViewById(R.id.mygallery)).getAdapter().getCount());
	}

	@Test
	public void draftBoxReopensAndDeletesDrafts() {
		DraftBoxList drafts = new DraftBoxList();
		drafts.getDraftBoxList().add(draft("第一篇草稿"));
		drafts.getDraftBoxList().add(draft("第二篇草稿"));
		Context app = RuntimeEnvironment.getApplication();
		// Two drafts are stored under the key for uid 1307 and type 1 before login, so the
		// profile's draft count reads 2条.
		DataUtil.saveObject(app, drafts, DraftBoxList.getKey("1307", 1));
		MoreActivity more = openMore("13800001307");
		TestApp.waitUntil(() -> text(more, R.id.tvDraftBoxNum).equals("2条"));

		more.findViewById(R.id.llDraftBox).performClick();
		// The controller is kept, not only the activity, so the box can be paused at the end.
		ActivityController<MoreDraftBoxActivity> box = Robolectric
				.buildActivity(MoreDraftBoxActivity.class, shadowOf(more).getNextStartedActivity()).setup();
		ListView list = box.get().findViewById(R.id.listView);
		TestApp.waitUntil(() -> list.getAdapter().getCount() == 2);
		shadowOf(list).populateItems();
		list.getChildAt(0).performClick();
		Intent publish = shadowOf(box.get()).getNextStartedActivity();
		assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
		// Tapping a draft reopens it in the compose screen with the draft object and its id type,
		// blogid.
		assertEquals("第一篇草稿", ((DraftBoxModel) publish.getSerializableExtra("draftbox")).getMessage());
		assertEquals("blogid", publish.getStringExtra("pidtype"));
		PublishActivity reopened = Robolectric.buildActivity(PublishActivity.class, publish).setup().get();
		assertEquals("第一篇草稿", text(reopened, R.id.etDescription));
		shadowOf(list).populateItems();
		// A long press offers a menu whose first item deletes the draft, which empties the
		// adapter.
		list.getChildAt(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, list.getAdapter().getCount());
		// The screen is paused before storage is read, so the check runs after the screen's pause
		// handling and must find an empty list for uid 1307.
		box.pause();
		assertTrue(DataUtil.getDraftBoxList(app, "1307", 1, false).getDraftBoxList().isEmpty());
	}

	@Test
	public void bindPhoneInTwoSteps() {
		// This account logs in by name, so binding a phone starts from an empty number field.
		MoreActivity more = openMore("wang_xiaohong");
		more.findViewById(R.id.llTelePhone).performClick();
		MoreBindPhoneActivity bind = next(more, MoreBindPhoneActivity.class);
		bind.findViewById(R.id.btnVerifyCode).performClick();
		// An empty number is rejected locally before any code request.
		assertEquals("请输入手机号码！", ShadowToast.getTextOfLatestToast());
		((EditText) bind.findViewById(R.id.etAccount)).setText("13800001399");
		bind.findViewById(R.id.btnVerifyCode).performClick();
		// Step one finishes once the code request succeeds, then starts step two with the number
		// already filled in.
		TestApp.waitUntil(bind::isFinishing);
		MoreBindPhoneStepTwoActivity two = next(bind, MoreBindPhoneStepTwoActivity.class);
		assertEquals("13800001399", text(two, R.id.etAccount));
		((EditText) two.findViewById(R.id.etInviteCode)).setText("000000");
		((EditText) two.findViewById(R.id.etPassword)).setText("phone-pass");
		two.findViewById(R.id.btnOk).performClick();
		// A wrong code is refused by the server and the screen stays open; the right code binds
		// the number, after which it logs in with the new password.
		toast("验证码错误");
		((EditText) two.findViewById(R.id.etInviteCode)).setText("135135");
		two.findViewById(R.id.btnOk).performClick();
		toast("绑定成功！");
		assertTrue(two.isFinishing());
		TestApp.login("13800001399", "phone-pass");
	}

	@Test
	public void passwordIsChanged() {
		MoreActivity more = openMore("13800001306");
		more.findViewById(R.id.llModifyPassword).performClick();
		MoreModifyPasswordActivity pw = next(more, MoreModifyPasswordActivity.class);
		((EditText) pw.findViewById(R.id.etPasswordOld)).setText("wrong-pass");
		((EditText) pw.findViewById(R.id.etPassword)).setText("new-pass");
		((EditText) pw.findViewById(R.id.etPassword2)).setText("new-pas");
		pw.findViewById(R.id.btnOk).performClick();
		// The mismatch between the two new passwords is caught locally, so the toast is read at
		// once.
		assertEquals("两个密码不相同！", ShadowToast.getTextOfLatestToast());
		((EditText) pw.findViewById(R.id.etPassword2)).setText("new-pass");
		pw.findViewById(R.id.btnOk).performClick();
		// The server rejects the wrong current password; the shared account password then
		// succeeds, and logging in with new-pass proves the change.
		toast("当前密码不正确");
		((EditText) pw.findViewById(R.id.etPasswordOld)).setText(MoreScreens.PASS);
		pw.findViewById(R.id.btnOk).performClick();
		toast("修改密码成功！");
		TestApp.login("13800001306", "new-pass");
	}

	@Test
	public void childAlbumIsAdded() {
		MoreActivity more = openMore("13800001307");
		more.findViewById(R.id.llOtherChild).performClick();
		MoreAddChildAlbumActivity child = next(more, MoreAddChildAlbumActivity.class);
		((EditText) child.findViewById(R.id.etBirthday)).setText("2020-5-1");
		child.findViewById(R.id.btnOk).performClick();
		// A birthday alone is not enough, because the name is required and checked locally.
		assertEquals("请输入孩子的姓名！", ShadowToast.getTextOfLatestToast());
		((EditText) child.findViewById(R.id.etName)).setText("乐乐");
		// Toggles the sex button before saving.
		child.findViewById(R.id.btnSex).performClick();
		child.findViewById(R.id.btnOk).performClick();
		toast("添加孩子信息成功！");
		// Reopening More shows the new child, and its row opens the album with the child's name as
		// tagname.
		MoreActivity again = openMore("13800001307");
		assertEquals("乐乐", text(again, R.id.tvChildName));
		again.findViewById(R.id.llChildName).performClick();
		Intent album = shadowOf(again).getNextStartedActivity();
		assertEquals("乐乐", album.getStringExtra("tagname"));
	}

	private static DraftBoxModel draft(String message) {
		DraftBoxModel d = new DraftBoxModel();
		d.setIdType("blogid");
		d.setMessage(message);
		// The dateline is in Unix seconds; for example, 1,700,000,000,123 ms becomes
		// 1,700,000,000, which fits in an int.
		d.setDateline((int) (System.currentTimeMillis() / 1000));
		return d;
	}

	/**
	 * Types into the latest dialog's view, which must be the EditText, presses OK, and idles the
	 * main looper so the posted reply handling runs.
	 */
	private static void nameDialog(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
