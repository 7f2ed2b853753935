/*
 * Checks a user's card as three kinds of viewer see it, and the family list, card forwarding and
 * subscription screens, through Robolectric against the server after TestApp.host(). Screens are
 * reached by clicking and then building the started activity with MoreScreens.next, or directly
 * through the card helper, which signs the given account in first. Server state carries over
 * between steps: a note name or subscription is confirmed by opening a fresh card and reading it
 * back.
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

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wu.family.R;
import com.wu.family.TestApp;
import com.wu.family.message.MsgDialogueDetailActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A user's card (family, stranger, subscription account), the family list and subscriptions. */
@RunWith(RobolectricTestRunner.class)
public class FamilyCardTest {

	/**
	 * Runs once before any test in the class.
	 */
	@BeforeClass
	public static void server() {
		TestApp.host();
	}

	@Test
	public void memberCardFromTheFamilyListCallsTextsAndIsSentOn() {
		// Account 13800001301 has exactly one family member, uid 1302, whose card this test opens.
		MoreActivity more = openMore("13800001301");
		more.findViewById(R.id.llMember).performClick();
		MoreFamilyListActivity family = next(more, MoreFamilyListActivity.class);
		ListView members = family.findViewById(R.id.listView);
		TestApp.waitUntil(() -> members.getAdapter().getCount() == 1);
		// populateItems creates the row views so that getChildAt(0) returns a clickable row.
		shadowOf(members).populateItems();
		members.getChildAt(0).performClick();
		MoreFamilyCardActivity card = next(family, MoreFamilyCardActivity.class);
		// startsWith is used because the name may carry a note name in brackets, as
		// noteNameIsChanged shows.
		TestApp.waitUntil(() -> text(card, R.id.tvName).startsWith("王妈妈"));
		// Family sees the full phone number, unlike the masked one a stranger gets.
		assertEquals("13800001302", text(card, R.id.tvTelePhone));
		assertEquals("1个", text(card, R.id.tvSpaceNum));
		assertEquals(View.VISIBLE, card.findViewById(R.id.ivImage1).getVisibility());

		card.findViewById(R.id.llCall).performClick();
		Intent dial = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// Calling only opens the dialer with the number filled in; no call is placed.
		assertEquals("tel:13800001302", dial.getDataString());
		card.findViewById(R.id.llSendMsg).performClick();
		Intent talk = shadowOf(card).getNextStartedActivity();
		assertEquals(MsgDialogueDetailActivity.class.getName(), talk.getComponent().getClassName());
		assertEquals("1302", talk.getStringExtra("touid"));

		// Sending the card on: the selection screen lists the family and opens a talk with the one picked.
		card.findViewById(R.id.llSendCard).performClick();
		// Forwarding the card opens the family selection screen; the picked member becomes touid
		// and the card travels as the RecomCardModel extra.
		MoreFamilyListSelectActivity select = next(card, MoreFamilyListSelectActivity.class);
		ListView pick = select.findViewById(R.id.listView);
		TestApp.waitUntil(() -> pick.getAdapter().getCount() == 1);
		shadowOf(pick).populateItems();
		pick.getChildAt(0).performClick();
		Intent send = shadowOf(select).getNextStartedActivity();
		assertEquals("1302", send.getStringExtra("touid"));
		// The card is checked through its toString containing the uid 1302.
		assertTrue(send.getSerializableExtra("RecomCardModel").toString().contains("1302"));
	}

	@Test
	public void noteNameIsChanged() {
		// The card helper signs in and waits for the name, so the note change starts from a loaded
		// card.
		MoreFamilyCardActivity card = card("13800001301", "1302");
		card.findViewById(R.id.llName).performClick();
		// The relation helper enters 妈妈 as the note name, which then appears in brackets after the
		// user's name.
		relation(card, "妈妈");
		toast("修改备注名成功！");
		assertEquals("王妈妈(妈妈)", text(card, R.id.tvName));
		// A freshly opened card shows the same name, so the note was stored on the server.
		assertEquals("王妈妈(妈妈)", text(card("13800001301", "1302"), R.id.tvName));
	}

	@Test
	public void strangerCardMasksThePhoneAndAsksToBeFamily() {
		MoreFamilyCardActivity card = card("13800001301", "1303");
		// A stranger sees only the first three and last four digits, with the middle four replaced
		// by stars.
		assertEquals("138****1303", text(card, R.id.tvTelePhone));
		// Strangers cannot be messaged; the add-family button is offered instead.
		assertEquals(View.GONE, card.findViewById(R.id.llSendMsg).getVisibility());
		card.findViewById(R.id.llAddFamily).performClick();
		relation(card, "阿姨");
		toast("添加家人信息发送成功，请等候对方通过申请！");
	}

	@Test
	public void subscriptionCardSubscribesAndUnsubscribes() {
		// Uid 1304 is a subscription account, so its card shows a description and 订阅 in place of
		// family actions.
		MoreFamilyCardActivity card = card("13800001308", "1304");
		assertEquals("每周一期，讲讲带孩子的那些事。", text(card, R.id.tvContent));
		assertEquals("订阅", text(card, R.id.tvAddTips));
		card.findViewById(R.id.llAddFamily).performClick();
		toast("添加订阅成功！");
		MoreFamilyCardActivity again = card("13800001308", "1304");
		// Once subscribed, the add button is gone and the call button turns into 取消订阅.
		assertEquals(View.GONE, again.findViewById(R.id.llAddFamily).getVisibility());
		assertEquals("取消订阅", text(again, R.id.card_tv_call));
		again.findViewById(R.id.llCall).performClick();
		toast("已取消订阅！");
		// Cancelling the subscription closes the card.
		assertTrue(again.isFinishing());
		// A third card shows the add button again, so the cancel reached the server.
		assertEquals(View.VISIBLE, card("13800001308", "1304").findViewById(R.id.llAddFamily).getVisibility());
	}

	@Test
	public void subscriptionListFollowsAndCancels() {
		TestApp.login("13800001320", MoreScreens.PASS);
		MoreSubscribeActivity subs = Robolectric.buildActivity(MoreSubscribeActivity.class).setup().get();
		ListView list = subs.findViewById(R.id.listView);
		// The adapter may not be set yet, so the null check comes before getCount.
		TestApp.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("家庭周刊", ((TextView) row.findViewById(R.id.tvUserName)).getText().toString());
		row.findViewById(R.id.ivAdd).performClick();
		toast("关注成功!");
		// The rows are rebuilt after following, so the cancel button clicked is on the current
		// view of row 0.
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.ivCancel).performClick();
		toast("取消关注成功！");

		((EditText) subs.findViewById(R.id.etSearch)).setText("没有这个号");
		subs.findViewById(R.id.btnSearch).performClick();
		toast("没有搜索到订阅号！");
	}

	/** The card of uid as account sees it, loaded. */
	private static MoreFamilyCardActivity card(String account, String uid) {
		// Signs in as account before building the card, so the card shows what that account is
		// allowed to see of uid.
		TestApp.login(account, MoreScreens.PASS);
		MoreFamilyCardActivity card = Robolectric.buildActivity(MoreFamilyCardActivity.class,
				new Intent().putExtra("uid", uid)).setup().get();
		// An empty tvName means the card has not loaded yet.
		TestApp.waitUntil(() -> text(card, R.id.tvName).length() > 0);
		return card;
	}
}
