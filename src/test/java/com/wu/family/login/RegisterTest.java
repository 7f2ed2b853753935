/*
 * Follows a new user from sign-up through profile setup. It covers the SMS code loop between
 * SignInActivity and SignInStepOneActivity, the invite screen, the name and avatar, a child's
 * details and a family request sent from search. Each step builds the next activity from the
 * intent its predecessor started, and checks what the server stored by reading the data object of
 * a GET through data. png supplies a real image file for the album result.
 */
package com.wu.family.login;

import static com.wu.family.TestApp.next;
import static com.wu.family.login.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.wu.family.MainGroupActivity;
import com.wu.family.R;
import com.wu.family.TestApp;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.family.FamilyRelationshipActivity;
import com.wu.family.utils.NetHelper;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing up with an SMS code, then setting up the profile and finding family. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@BeforeClass
	public static void server() {
		// Runs once for the class, before any screen talks to the host.
		TestApp.host();
	}

	@Test
	public void signUpAsksForTheSmsCodeThenGoesOnToInvitingAndTheProfile() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btnSignin).performClick();
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, next(login)).setup().get();
		type(signIn, R.id.etAccount, "13900000093");
		signIn.findViewById(R.id.btnBackTo).performClick(); // 获取验证码
		SignInStepOneActivity one = Robolectric.buildActivity(SignInStepOneActivity.class, next(signIn)).setup().get();
		assertEquals("13900000093", LoginTest.text(one, R.id.etAccount));
		// Requesting the code returns to SignInActivity with the account carried through.
		one.findViewById(R.id.btnVerifyCode).performClick();
		signIn = Robolectric.buildActivity(SignInActivity.class, next(one)).setup().get();
		assertEquals("13900000093", LoginTest.text(signIn, R.id.etAccount));

		type(signIn, R.id.etInviteCode, "135790");
		type(signIn, R.id.etPassword, "sign-password");
		signIn.findViewById(R.id.btnOk).performClick();
		InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class, next(signIn)).setup().get();
		// The nickname left empty is the masked phone number.
		assertEquals("139****0093", UserInfo.getInstance(RuntimeEnvironment.getApplication()).getName());
		// Leaving the invite screen goes to the profile screen, and the new account's password
		// already logs in.
		invite.findViewById(R.id.btnOk).performClick();
		assertEquals(SettingMeActivity.class.getName(), shadowOf(invite).getNextStartedActivity().getComponent().getClassName());
		assertEquals(MainGroupActivity.class.getName(), TestApp.login("13900000093", "sign-password").getComponent().getClassName());
	}

	@Test
	public void profileSetupStoresNameAvatarAndChildThenSendsAFamilyRequest() throws Exception {
		// Signs in first so the profile screen and the setup queries below act for this account.
		TestApp.login("13900000096", "profile-password");
		// As InviteFriendsActivity opens it after signing up.
		SettingMeActivity me = Robolectric.buildActivity(SettingMeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SettingMeActivity.class).putExtra("BindingSina", false)).setup().get();
		type(me, R.id.etNickName, "新妈妈");
		// In the child avatar dialog the negative button picks the album; idling lets the album
		// request be queued before forResult reads it.
		me.findViewById(R.id.ivChildAvatar).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 相册
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult album = TestApp.forResult(me);
		shadowOf(me).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
		// Confirming saves name and avatar; the setup reply then holds the name and an avatar path
		// under /attachment/.
		me.findViewById(R.id.btnOk).performClick();
		AddChildAlbumActivity child = Robolectric.buildActivity(AddChildAlbumActivity.class, next(me)).setup().get();
		JSONObject setup = data(Urls.HOST + "/dapi/space.php?do=setup&m_auth=" + Urls.M_AUTH);
		assertEquals("新妈妈", setup.getString("name"));
		assertTrue(setup.getString("avatar").contains("/attachment/"));

		type(child, R.id.etName, "小宝");
		type(child, R.id.etBirthday, "2013-5-1");
		// One press of btnSex sets the child to 女, as the babysex check shows.
		child.findViewById(R.id.btnSex).performClick();
		child.findViewById(R.id.btnOk).performClick();
		InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class, next(child)).setup().get();
		JSONObject baby = data(Urls.HOST + "/dapi/space.php?do=setup&m_auth=" + Urls.M_AUTH).getJSONArray("babylist").getJSONObject(0);
		assertEquals("小宝", baby.getString("babyname"));
		assertEquals("女", baby.getString("babysex"));
		assertEquals("2013-5-1", baby.getString("babybirthday"));

		type(invite, R.id.etSearch, "小姨");
		invite.findViewById(R.id.btnSearch).performClick();
		InviteFromSearchActivity search = Robolectric.buildActivity(InviteFromSearchActivity.class, next(invite)).setup().get();
		ListView list = (ListView) search.findViewById(R.id.listView);
		// Waits until the search has returned more than one row.
		TestApp.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		// The result list should not be asking for another page, as TestApp.asksForMore reports.
		assertFalse(TestApp.asksForMore(list));
		// Row views are built from the adapter rather than taken from the ListView's children.
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.ivAdd).performClick();
		// Adding starts the relationship picker for a result; returning 姨妈 sends the family
		// request.
		IntentForResult relation = TestApp.forResult(search);
		assertEquals(FamilyRelationshipActivity.class.getName(), relation.intent.getComponent().getClassName());
		shadowOf(search).receiveResult(relation.intent, Activity.RESULT_OK, new Intent().putExtra("Relation", "姨妈"));
		TestApp.waitUntil(() -> "申请添加家人成功，请等候对方通过申请！".equals(ShadowToast.getTextOfLatestToast()));
		// A fresh row view shows the inviting mark; the search reply marks the person with
		// isfamily 9 and the chosen relation as note.
		row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.ivInviting).getVisibility());
		JSONObject aunt = data(Urls.getFmemberSearch("", 1, "小姨")).getJSONArray("fmemberlist").getJSONObject(0);
		assertEquals("9", aunt.getString("isfamily"));
		assertEquals("姨妈", aunt.getString("note"));

		// Finishing the invite screen goes on to the main screen.
		invite.findViewById(R.id.btnOk).performClick();
		assertEquals(MainGroupActivity.class.getName(), shadowOf(invite).getNextStartedActivity().getComponent().getClassName());
	}

	/** The data of the stand-in server's reply to a GET. */
	static JSONObject data(String url) throws Exception {
		// Unwraps the data object, so a reply without one throws a JSONException.
		return new JSONObject(NetHelper.getDateByHttpClient(url)).getJSONObject("data");
	}

	/**
	 * Writes a 40x30 RGB PNG to a temp file that is deleted when the JVM exits; it is the album
	 * pick for the avatar.
	 */
	static File png() throws Exception {
		File f = File.createTempFile("avatar", ".png");
		f.deleteOnExit();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}
}
