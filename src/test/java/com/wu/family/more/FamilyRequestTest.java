/*
 * Signs in as an account with two family requests, agrees to one and ignores the other on the
 * request screen, and checks that the count shown in More drops with each action and that the
 * server kept the outcome. Request rows are found by their btnOperate button after populateItems
 * builds the list's views, so other rows in the list are skipped.
 */
package com.wu.family.more;

import static com.wu.family.more.MoreScreens.next;
import static com.wu.family.more.MoreScreens.openMore;
import static com.wu.family.more.MoreScreens.relation;
import static com.wu.family.more.MoreScreens.text;
import static com.wu.family.more.MoreScreens.toast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.wu.family.R;
import com.wu.family.TestApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Family requests: agreeing and ignoring from the request screen, with the count in More. */
@RunWith(RobolectricTestRunner.class)
public class FamilyRequestTest {

	/**
	 * Runs once before any test in the class.
	 */
	@BeforeClass
	public static void server() {
		TestApp.host();
	}

	@Test
	public void agreeAndIgnoreLowerTheCountInMore() {
		MoreActivity more = openMore("13800001310");
		// Account 13800001310 starts with two pending requests.
		assertEquals("2个", text(more, R.id.tvApplyNum));
		more.findViewById(R.id.llApply).performClick();
		MoreFamilyApplyActivity apply = next(more, MoreFamilyApplyActivity.class);
		ListView list = apply.findViewById(R.id.listView);
		TestApp.waitUntil(() -> rows(list) == 2);
		assertEquals("张伟", text(apply, R.id.tvUserName));
		assertEquals("共0人", text(apply, R.id.tvFamilyNum));

		// Agreeing needs a relation to be chosen before the request is accepted.
		row(list, 0).findViewById(R.id.btnOperate).performClick();
		relation(apply, "表妹");
		toast("添加家人成功！");
		// The count on the More screen updates while the request screen stays open.
		TestApp.waitUntil(() -> text(more, R.id.tvApplyNum).equals("1个"));
		assertEquals(1, rows(list));

		// Item 0 of the long-click menu ignores the request.
		row(list, 0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		toast("操作成功！");
		TestApp.waitUntil(() -> text(more, R.id.tvApplyNum).equals("0个"));
		assertEquals(0, rows(list));

		// What the server stored: one of the two is family now, the other is not.
		MoreActivity again = openMore("13800001310");
		assertEquals("1个", text(again, R.id.tvMemberNum));
		assertEquals("0个", text(again, R.id.tvApplyNum));
	}

	/** The request rows shown (rows with an agree or add button). */
	private static int rows(ListView list) {
		// The views are rebuilt on each call, so the count reflects the current adapter.
		shadowOf(list).populateItems();
		int n = 0;
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.btnOperate) != null)
				n++;
		return n;
	}

	private static View row(ListView list, int index) {
		shadowOf(list).populateItems();
		// n++ == index compares before counting up, so index 0 returns the first row with
		// btnOperate, index 1 the second.
		for (int i = 0, n = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.btnOperate) != null && n++ == index)
				return list.getChildAt(i);
		// Fewer request rows than index + 1 fails the test here.
		throw new AssertionError("no row " + index);
	}
}
