/*
 * Drives the login screen and the screens it leads to, as a user would: the Weibo and QQ binding,
 * binding a new account, and the two-step password reset. After each click a test reads the latest
 * toast or the intent that next returns for the activity. The Weibo and QQ identities come from
 * system properties set in a test and cleared after each one, so one test's identity can't carry
 * into the next. type and text are package-level helpers that RegisterTest also imports.
 */
package com.wu.family.login;

import static com.wu.family.TestApp.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.wu.family.MainGroupActivity;
import com.wu.family.R;
import com.wu.family.TestApp;
import com.wu.family.feed.FeedActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Logging in with a password, with Weibo or QQ (binding a Weibo account), and finding the password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Runs once for the class, before any screen talks to the host.
	 */
	@BeforeClass
	public static void server() {
		TestApp.host();
	}

	/**
	 * Clears all three identity properties after every test, so a test that sets none, such as the
	 * QQ one below, sees them unset.
	 */
	@After
	public void signOutOfTheStandIns() {
		System.clearProperty("family.weibo.uid");
		System.clearProperty("family.weibo.name");
		System.clearProperty("family.qq.openid");
	}

	@Test
	public void loginChecksTheFieldsAndThePassword() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Account filled, password empty: the toast is checked at once, without waiting, so this
		// check happens on the screen before any reply.
		type(login, R.id.etAccount, "family_admin");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());

		type(login, R.id.etPassword, "wrong-password");
		login.findViewById(R.id.btnLogin).performClick();
		// A wrong password shows its toast only after the reply, hence the wait.
		TestApp.waitUntil(() -> "密码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
		View tip = login.findViewById(R.id.ivFindPwTip);
		assertTrue(tip.isShown());
		// The find-password tip appears with the error and is hidden again within three seconds of
		// main-looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(tip.isShown());
	}

	@Test
	public void rememberPasswordIsKept() {
		// After a login that remembers the password, a fresh LoginActivity fills in both fields
		// and shows the box checked.
		TestApp.login("family_admin", "admin-password");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("family_admin", text(login, R.id.etAccount));
		assertEquals("admin-password", text(login, R.id.etPassword));
		assertTrue(login.findViewById(R.id.btnSelect).isSelected());

		// tvAutoLogin unchecks the remember box before logging in again.
		login.findViewById(R.id.tvAutoLogin).performClick();
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(MainGroupActivity.class.getName(), next(login).getComponent().getClassName());
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("family_admin", text(login, R.id.etAccount));
		assertEquals("", text(login, R.id.etPassword));
		assertFalse(login.findViewById(R.id.btnSelect).isSelected());
		// Unchecking also takes the stored password off the device.
		assertFalse(login.getSharedPreferences("user.config", 0).contains("password"));
	}

	@Test
	public void weiboAndQqSignInsGoToBindingUntilAnAccountIsBound() {
		// A Weibo uid with no bound account leads to binding, with BindingSina set to true.
		System.setProperty("family.weibo.uid", "2000000091");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.llSina).performClick();
		Intent binding = next(login);
		assertEquals(BindingWeiboActivity.class.getName(), binding.getComponent().getClassName());
		assertTrue(binding.getBooleanExtra("BindingSina", false));

		// Bind the Weibo account to an existing account.
		BindingWeiboActivity bind = Robolectric.buildActivity(BindingWeiboActivity.class, binding).setup().get();
		// Chooses the existing-account option and binds with that account's phone and password.
		bind.findViewById(R.id.btnImOldSelect).performClick();
		type(bind, R.id.etAccount, "13900000091");
		type(bind, R.id.etPassword, "bind-password");
		bind.findViewById(R.id.btnOk).performClick();
		assertEquals(MainGroupActivity.class.getName(), next(bind).getComponent().getClassName());

		// Once bound, the same Weibo uid goes straight to the main screen.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.llSina).performClick();
		assertEquals(MainGroupActivity.class.getName(), next(login).getComponent().getClassName());

		// No account is bound to this QQ openid.
		System.setProperty("family.qq.openid", "QQOPENID0099");
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.llTencent).performClick();
		assertEquals(BindingWeiboActivity.class.getName(), next(login).getComponent().getClassName());
	}

	@Test
	public void qqSignInWithTheBoundAccountShowsItsName() {
		// With no QQ property set, the QQ sign-in lands on an account that is already bound, so it
		// reaches the main screen and the timeline header shows that account's name.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.llTencent).performClick();
		MainGroupActivity group = Robolectric.buildActivity(MainGroupActivity.class, next(login)).setup().get();
		FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, next(group)).setup().get();
		assertEquals("小美", ((TextView) feed.findViewById(R.id.tvUserName)).getText().toString()); // account 97
	}

	@Test
	public void weiboSignInBindsANewAccount() {
		// A new uid and nickname; the nickname later fills the profile screen.
		System.setProperty("family.weibo.uid", "2000000094");
		System.setProperty("family.weibo.name", "微博妈妈");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.llSina).performClick();
		BindingWeiboActivity bind = Robolectric.buildActivity(BindingWeiboActivity.class, next(login)).setup().get();
		type(bind, R.id.etAccount, "13900000094");
		type(bind, R.id.etPassword, "weibo-password");
		// The code request must be accepted before the invite code is typed and binding is
		// confirmed.
		bind.findViewById(R.id.btnVerifyCode).performClick();
		TestApp.waitUntil(() -> "获取验证码请求已经发出，请注意查收信息！".equals(ShadowToast.getTextOfLatestToast()));
		type(bind, R.id.etInviteCode, "112233");
		bind.findViewById(R.id.btnOk).performClick();
		// Binding a new account goes on to the profile screen, not to the main screen.
		Intent setting = next(bind);
		assertEquals(SettingMeActivity.class.getName(), setting.getComponent().getClassName());
		SettingMeActivity me = Robolectric.buildActivity(SettingMeActivity.class, setting).setup().get();
		assertEquals("微博妈妈", text(me, R.id.etNickName));

		// A second Weibo sign-in with the same uid is now bound and skips binding.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.llSina).performClick();
		assertEquals(MainGroupActivity.class.getName(), next(login).getComponent().getClassName());
	}

	@Test
	public void passwordIsFoundInTwoSteps() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The account typed on the login screen is carried into step one.
		type(login, R.id.etAccount, "13900000092");
		login.findViewById(R.id.tvFindPw).performClick();
		FindPwStepOneActivity one = Robolectric.buildActivity(FindPwStepOneActivity.class, next(login)).setup().get();
		assertEquals("13900000092", text(one, R.id.etAccount));
		one.findViewById(R.id.btnOk).performClick();
		FindPwStepTwoActivity two = Robolectric.buildActivity(FindPwStepTwoActivity.class, next(one)).setup().get();

		// A wrong code fails with its toast and leaves step two open; the right one finishes it.
		type(two, R.id.etInviteCode, "000000");
		type(two, R.id.etPassword, "found-password");
		type(two, R.id.etPassword2, "found-password");
		two.findViewById(R.id.btnOk).performClick();
		TestApp.waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		type(two, R.id.etInviteCode, "246810");
		two.findViewById(R.id.btnOk).performClick();
		TestApp.waitUntil(two::isFinishing);
		assertEquals("设置新密码成功！", ShadowToast.getTextOfLatestToast());
		// The new password then logs in.
		assertEquals(MainGroupActivity.class.getName(), TestApp.login("13900000092", "found-password").getComponent().getClassName());
	}

	/**
	 * Sets an EditText's text by view id; package-private so RegisterTest can import it
	 * statically.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Reads an EditText's text by view id.
	 */
	static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}
}
