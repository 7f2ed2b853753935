/*
 * Drives the More tab's family-invite screen under Robolectric. Each test logs in through
 * openInvite, taps a row or button, and follows the chain of started activities with
 * MoreScreens.next. It answers the relation picker with relation and waits on toasts, because the
 * server's replies arrive asynchronously. SMS invites are checked through the shadow SmsManager
 * and WeChat shares through WXAPIFactory.sent. The password found in an invitation must then log
 * in, which proves the invite created the invitee's account.
 */
package com.wu.family.more;

import static com.wu.family.more.MoreScreens.next;
import static com.wu.family.more.MoreScreens.openMore;
import static com.wu.family.more.MoreScreens.relation;
import static com.wu.family.more.MoreScreens.text;
import static com.wu.family.more.MoreScreens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.IInterface;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eldevan.qrcode.MipcaActivityCapture;
import com.eldevan.qrcode.QrContextShowActivity;
import com.android.internal.telephony.ISms;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wu.family.R;
import com.wu.family.QueryProvider;
import com.wu.family.TestApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Inviting family from the invite screen: search, SMS, WeChat, a contact, and a scanned QR code. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

	/**
	 * Runs once for the class, before any test sends a request to the server that TestApp.host()
	 * sets up.
	 */
	@BeforeClass
	public static void server() {
		TestApp.host();
	}

	/** The device is a phone that can send texts: its SMS service names subscription 1. */
	@Before
	public void phone() {
		// Registered before each test rather than once per class, because Robolectric resets
		// shadow state, including registered binder services, between tests.
		ShadowServiceManager.addBinderService("isms", ISms.class, new SmsService());
	}

	/**
	 * The service answers a single SMS query, getPreferredSmsSubscription; asBinder returns null,
	 * so nothing reaches it through a real binder.
	 */
	public static class SmsService implements IInterface {
		public IBinder asBinder() {
			return null;
		}

		public int getPreferredSmsSubscription() {
			return 1;
		}
	}

	@Test
	public void searchFindsAUserAndAsksThem() {
		MoreInviteActivity invite = openInvite();
		((EditText) invite.findViewById(R.id.etSearch)).setText("没有这个人");
		// A name that matches nobody still opens the results screen, and the empty reply is
		// reported only by the toast awaited below.
		invite.findViewById(R.id.btnSearch).performClick();
		next(invite, MoreInviteSearchActivity.class);
		toast("没有搜索到家人！");

		((EditText) invite.findViewById(R.id.etSearch)).setText("李阿姨");
		invite.findViewById(R.id.btnSearch).performClick();
		// This builds the second search's screen, because next already consumed the first search's
		// started intent.
		MoreInviteSearchActivity search = next(invite, MoreInviteSearchActivity.class);
		ListView list = search.findViewById(R.id.listView);
		// The list gets its adapter when the search reply arrives; this name must match exactly
		// two users.
		TestApp.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// populateItems lays the rows out so getChildAt can return them; without it the ListView
		// has no child views in the test.
		shadowOf(list).populateItems();
		assertEquals("李阿姨", ((TextView) list.getChildAt(0).findViewById(R.id.tvUserName)).getText().toString());
		// The add button opens the relation picker, and answering it with a relation sends the
		// family request.
		list.getChildAt(0).findViewById(R.id.ivAdd).performClick();
		relation(search, "阿姨");
		toast("申请添加家人成功，请等候对方通过申请！");
		// The rows are laid out again so that the views reflect the adapter after the request, not
		// the layout from before the tap.
		shadowOf(list).populateItems();
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ivInviting).getVisibility());
	}

	@Test
	public void smsInviteRegistersTheInvitee() {
		// Only the number is typed, so the first tap stops at the name check, which runs before
		// any request.
		MoreInviteWXSMSActivity sms = open(openInvite(), MoreInviteWXSMSActivity.class, R.id.llSMSInvite);
		((EditText) sms.findViewById(R.id.etPhoneNum)).setText("13800001398");
		sms.findViewById(R.id.btnInvite2).performClick();
		// The toast is read at once rather than awaited, because the empty-name check is local and
		// synchronous.
		assertEquals("请输入姓名！", ShadowToast.getTextOfLatestToast());
		((EditText) sms.findViewById(R.id.etName)).setText("外婆");
		sms.findViewById(R.id.btnInvite2).performClick();
		relation(sms, "外婆");
		toast("发送邀请信息");
		// The invitation goes out as a multipart text, so its parts are joined before the password
		// is searched for, whatever way the message was split.
		ShadowSmsManager.TextMultipartParams text = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("13800001398", text.getDestinationAddress());
		// Logging in with the texted password proves the server created an account for that
		// number.
		TestApp.login("13800001398", password(String.join("", text.getParts())));

		// An account that exists already: its card opens instead.
		MoreInviteWXSMSActivity again = open(openInvite(), MoreInviteWXSMSActivity.class, R.id.llSMSInvite);
		((EditText) again.findViewById(R.id.etName)).setText("王妈妈");
		((EditText) again.findViewById(R.id.etPhoneNum)).setText("13800001302");
		again.findViewById(R.id.btnInvite2).performClick();
		relation(again, "妈妈");
		toast("该用户已存在");
		// For an existing account, the screen opens that user's family card with uid 1302 instead
		// of texting.
		Intent card = shadowOf(again).getNextStartedActivity();
		assertEquals(MoreFamilyCardActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("1302", card.getStringExtra("uid"));
	}

	@Test
	public void weChatInviteSharesTheNewAccount() {
		MoreInviteWXSMSActivity wx = open(openInvite(), MoreInviteWXSMSActivity.class, R.id.llWeixinInvite);
		((EditText) wx.findViewById(R.id.etName)).setText("外公");
		((EditText) wx.findViewById(R.id.etPhoneNum)).setText("waigong_wx");
		// The size is taken first so that the wait below responds only to a share this tap adds,
		// not to entries already in the list.
		int before = WXAPIFactory.sent.size();
		wx.findViewById(R.id.btnInvite2).performClick();
		relation(wx, "外公");
		TestApp.waitUntil(() -> WXAPIFactory.sent.size() > before);
		// The newest entry is this invite's share; its description must contain the account name
		// and the password that the login below uses.
		String shared = WXAPIFactory.sent.get(WXAPIFactory.sent.size() - 1).message.description;
		assertTrue(shared.contains("waigong_wx"));
		TestApp.login("waigong_wx", password(shared));
	}

	@Test
	public void contactPickedOnTheInviteScreenIsTexted() {
		// Serves the contacts authority with the Contacts provider below, so the screen's queries
		// after the pick get the single contact.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		MoreInviteActivity invite = openInvite();
		invite.findViewById(R.id.btnAdd).performClick();
		// forResult gives the latest activity started for a result; it must be a pick, which is
		// then answered with contact 7's content URI.
		Intent pick = TestApp.forResult(invite).intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(invite).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		// The name comes from the contact row and the number from the phone-data query, both
		// answered by Contacts.
		assertEquals("舅舅", text(invite, R.id.etName));
		assertEquals("13800001397", text(invite, R.id.etPhoneNum));
		invite.findViewById(R.id.btnInvite).performClick();
		relation(invite, "舅舅");
		// After the relation, a choice dialog appears; its first item leads to the SMS send
		// checked below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		toast("发送邀请信息");
		assertEquals("13800001397", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
		// The name field is cleared once the invitation has been sent.
		assertEquals("", text(invite, R.id.etName));
	}

	@Test
	public void scannedCodeOpensACardOrAPage() {
		MoreInviteActivity invite = openInvite();
		// A link carrying the friend-card query with fuid=1302 opens that user's family card
		// rather than a page.
		scan(invite, "http://www.app-host.example/dapi/space.php?do=friendcard&isqrcode=1&photo=1&photonum=3&fuid=1302");
		Intent card = shadowOf(invite).getNextStartedActivity();
		assertEquals(MoreFamilyCardActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("1302", card.getStringExtra("uid"));

		// Any other link opens in the QR content screen's WebView, and its back button finishes
		// that screen.
		scan(invite, "http://example.org/hello");
		QrContextShowActivity page = next(invite, QrContextShowActivity.class);
		assertEquals("http://example.org/hello", shadowOf((WebView) page.findViewById(R.id.qrcontextWebView)).getLastLoadedUrl());
		page.findViewById(R.id.button_back).performClick();
		assertTrue(page.isFinishing());

		// Scanned text that is not a link is only shown as a toast.
		scan(invite, "你好");
		assertEquals("你好", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Logs in and waits for the profile through openMore, then taps the invite row and builds the
	 * invite screen from the More screen's started intent.
	 */
	private static MoreInviteActivity openInvite() {
		MoreActivity more = openMore("13800001320");
		more.findViewById(R.id.llInvite).performClick();
		return next(more, MoreInviteActivity.class);
	}

	/** Taps a row of the invite screen and builds the screen it opens. */
	private static <T extends Activity> T open(MoreInviteActivity invite, Class<T> screen, int row) {
		invite.findViewById(row).performClick();
		return next(invite, screen);
	}

	/** Scans text: the scanner opened from the invite screen returns it. */
	private static void scan(MoreInviteActivity invite, String text) {
		// The scanner is started for a result. Its intent must name the capture activity, and the
		// reply carries the scanned text in the result extra.
		invite.findViewById(R.id.llScanInvite).performClick();
		Intent scanner = TestApp.forResult(invite).intent;
		assertEquals(MipcaActivityCapture.class.getName(), scanner.getComponent().getClassName());
		shadowOf(invite).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", text));
	}

	/** The password in an invitation text. */
	private static String password(String invitation) {
		// Captures the digits after the password label; for example, an invitation containing
		// 密码：123456 yields 123456.
		Matcher m = Pattern.compile("密码：(\\d+)").matcher(invitation);
		// If no password is found, the assertion fails with the whole invitation text as its
		// message, which shows what was sent.
		assertTrue(invitation, m.find());
		return m.group(1);
	}

	/** The phone's contacts: one, 舅舅 (id 7) with one number. */
	public static class Contacts extends QueryProvider {

		/**
		 * Phone-data URIs get the one number with type 2, which ContactsContract defines as
		 * TYPE_MOBILE. Every other URI, such as the contact lookup, gets the contact row: id 7,
		 * the name, and HAS_PHONE_NUMBER 1.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.TYPE });
				c.addRow(new Object[] { "13800001397", 2 });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.PhoneLookup._ID,
					ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.HAS_PHONE_NUMBER });
			c.addRow(new Object[] { 7, "舅舅", 1 });
			return c;
		}
	}
}
