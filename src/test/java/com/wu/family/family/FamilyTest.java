/*
 * Each test signs in through TestApp.login where it needs a session, opens a screen with
 * Robolectric, and finds rows by the text they show rather than by position. shown() measures and
 * lays the root out at 480 by 6000, then find() walks the tree depth first for a shown TextView
 * containing the text. row() climbs from that text to the list's direct child, and rowOf() climbs
 * to the view that holds btnOperate. Contacts replaces the phone's contacts provider with four
 * fixed entries, and one test registers it before opening the requests screen.
 */
package com.wu.family.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.eldevan.qrcode.MipcaActivityCapture;
import com.wu.family.MainGroupActivity;
import com.wu.family.R;
import com.wu.family.QueryProvider;
import com.wu.family.TestApp;
import com.wu.family.more.MoreFamilyApplyActivity;
import com.wu.family.more.MoreFamilyCardActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The family tab (FamilyListActivity), the family contacts list, the relation picker and the phone contacts matched against the family, as user 1201. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {
	/**
	 * Phone number and password of user 1201, passed to TestApp.login.
	 */
	static final String ME = "13800001201", PASS = "space-pass";

	@BeforeClass
	public static void server() {
		TestApp.host();
	}

	/** The shown text view under root (laid out as on a tall screen) whose text contains this, or null. */
	static TextView shown(View root, String text) {
		// A tree not attached to a window has no size, so it is measured and laid out here. The
		// 6000-pixel height lets a list lay out many rows as children, so find() can reach them.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 6000);
		return find(root, text);
	}

	static TextView find(View v, String text) {
		// A match needs the text as a substring and the view shown, so hidden copies are skipped;
		// children are searched in order and the first match wins, else null.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown())
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	static View content(Activity a) {
		return a.findViewById(android.R.id.content);
	}

	/** Waits for the text on the screen and returns the list row (a child of the list) that shows it. */
	static View row(Activity a, int list, String text) {
		// Polls until the text is shown, then looks it up once more to get the view, since the
		// lambda cannot hand it back.
		TestApp.waitUntil(() -> shown(content(a), text) != null);
		View v = shown(content(a), text);
		// Climbs until the direct parent is the list, so the result is the list's own child, the
		// row, whose inner views can be found by id.
		while (v.getParent() != a.findViewById(list))
			v = (View) v.getParent();
		return v;
	}

	@Test
	public void familyTabListsTheFamilyAndScansAFamilyCard() {
		Intent main = TestApp.login(ME, PASS);
		MainGroupActivity group = Robolectric.buildActivity(MainGroupActivity.class, main).setup().get();
		// Setting up the main group starts the timeline tab, so that intent is taken off first and
		// the next one is the family tab's.
		shadowOf(group).getNextStartedActivity(); // the timeline tab, opened at start
		ViewGroup root = (ViewGroup) ((ViewGroup) group.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
		FamilyListActivity family = Robolectric.buildActivity(FamilyListActivity.class,
				shadowOf(group).getNextStartedActivity()).setup().get();
		row(family, R.id.listView, "宇爸");
		// The header counts one family member, matching the single row for 宇爸.
		assertTrue(shown(content(family), "我的家人(1)") != null);

		// Scan buttons sit inside rows; only one that is shown is clicked, and rows with no llScan
		// or a hidden one are passed over.
		for (int i = 0; i < ((ViewGroup) family.findViewById(R.id.listView)).getChildCount(); i++) {
			View scan = ((ViewGroup) family.findViewById(R.id.listView)).getChildAt(i).findViewById(R.id.llScan);
			if (scan != null && scan.isShown())
				scan.performClick();
		}
		// TestApp.forResult gives the intent started for a result, which must be the QR capture
		// screen.
		Intent capture = TestApp.forResult(family).intent;
		assertEquals(MipcaActivityCapture.class.getName(), capture.getComponent().getClassName());
		// The scan result is a friendcard URL on the test host with fuid=1202, and the family tab
		// must start the card screen with uid 1202 from that query.
		shadowOf(family).receiveResult(capture, Activity.RESULT_OK,
				new Intent().putExtra("result", TestApp.host() + "/dapi/space.php?do=friendcard&fuid=1202"));
		Intent card = shadowOf(family).getNextStartedActivity();
		assertEquals(MoreFamilyCardActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("1202", card.getStringExtra("uid"));
	}

	@Test
	public void familyContactsListDialsAMember() {
		TestApp.login(ME, PASS);
		FamilyContactsListActivity contacts = Robolectric.buildActivity(FamilyContactsListActivity.class).setup().get();
		// ivPhone in the row for 宇爸 dials that member, whose number 13800001202 the dial intent
		// carries as a tel: URI.
		row(contacts, R.id.myListView, "宇爸").findViewById(R.id.ivPhone).performClick();
		Intent dial = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800001202", dial.getDataString());
	}

	@Test
	public void relationIsPickedFromTheGridOrTyped() {
		// As the family card asks for it (startActivityForResult).
		FamilyRelationshipActivity picker = Robolectric.buildActivity(FamilyRelationshipActivity.class, new Intent())
				.setup().get();
		TestApp.waitUntil(() -> shown(content(picker), "外婆") != null);
		((View) shown(content(picker), "外婆").getParent()).performClick();
		// A grid pick finishes at once with RESULT_OK and the chosen text under the extra
		// Relation.
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("外婆", shadowOf(picker).getResultIntent().getStringExtra("Relation"));

		FamilyRelationshipActivity typed = Robolectric.buildActivity(FamilyRelationshipActivity.class, new Intent())
				.setup().get();
		// With nothing typed the sure button only shows a toast and the picker stays open.
		typed.findViewById(R.id.btnSure).performClick();
		assertEquals("请输入你们的关系！", ShadowToast.getTextOfLatestToast());
		assertFalse(typed.isFinishing());
		((EditText) typed.findViewById(R.id.etDescription)).setText(" 干妈 ");
		typed.findViewById(R.id.btnSure).performClick();
		assertEquals("干妈", shadowOf(typed).getResultIntent().getStringExtra("Relation"));
	}

	/** The phone's contacts (as PhoneUtil reads them): three kin names, one of them family already, and a colleague. */
	public static class Contacts extends QueryProvider {

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// addRow needs as many values as there are columns, so the caller's projection must
			// name exactly two columns, filled here as name then number.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { "姑姑", "138-0000-1203" });
			c.addRow(new Object[] { "小姨", "139 0000 9999" });
			c.addRow(new Object[] { "爸爸", "13800001202" });
			c.addRow(new Object[] { "同事张三", "13900008888" });
			return c;
		}
	}

	@Test
	public void phoneContactsWithKinNamesAreRecommended() {
		// Registered under the contacts authority before the screen opens, so its recommendations
		// are built from these four rows.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		TestApp.login(ME, PASS);
		// As the More tab opens the family requests (RecommendFamilyTask fills its recommendations).
		MoreFamilyApplyActivity apply = Robolectric.buildActivity(MoreFamilyApplyActivity.class).setup().get();
		TestApp.waitUntil(() -> shown(content(apply), "宇姑姑") != null && shown(content(apply), "小姨") != null);
		// 宇姑姑, the name shown for the dashed number, gets the add button, and 小姨 gets the invite
		// button.
		assertEquals(apply.getString(R.string.family_add), text(rowOf(shown(content(apply), "宇姑姑")), R.id.btnOperate));
		assertEquals(apply.getString(R.string.family_invite2), text(rowOf(shown(content(apply), "小姨")), R.id.btnOperate));
		// 同事张三 has no kin name and 爸爸's number belongs to 宇爸, already family, so neither is
		// recommended.
		assertNull(shown(content(apply), "同事张三"));
		assertNull(shown(content(apply), "宇爸"));
	}

	/** The list row (item layout root) that holds v. */
	static View rowOf(View v) {
		// Climbs until a view holds btnOperate under it, which first happens at the row root.
		while (v.findViewById(R.id.btnOperate) == null)
			v = (View) v.getParent();
		return v;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
