/*
 * Builds a bottom tab bar and a hidden publish menu in code, then routes every tap through onClick
 * by the tapped view's Integer tag: tags 0 to 5 index TAB_SCREENS, negative tags map to
 * POST_TYPES, and the publish item toggles the menu. A receiver registered in onCreate and
 * unregistered in onDestroy shows or hides the bar and rewrites tab labels as badges. The static
 * instance set in onCreate lets startToCalendar start an activity from a static call, so that call
 * needs this screen to exist.
 */
package com.wu.family;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wu.family.calendar.CalendarActivity;
import com.wu.family.family.FamilyListActivity;
import com.wu.family.feed.FeedActivity;
import com.wu.family.message.MsgDialogueListActivity;
import com.wu.family.more.MoreActivity;
import com.wu.family.publish.PublishActivity;
import com.wu.family.space.SpaceFavoritesActivity;
import com.wu.family.utils.TimeUtil;

/**
 * Main screen after login: a tab bar whose tabs open the top-level screens with startActivity
 * (the timeline tab opens at start), and the receivers for the broadcasts those screens send.
 */
public class MainGroupActivity extends Activity implements View.OnClickListener {

	/**
	 * Filled from the default display in onCreate; they read 0 before the first onCreate.
	 */
	public static int screenWidth;
	public static int screenHeight;

	private static MainGroupActivity instance;

	/**
	 * Parallel to TAB_SCREENS: tab i shows TAB_NAMES[i], carries tag i and opens TAB_SCREENS[i],
	 * so both arrays must keep the same order and length.
	 */
	private static final String[] TAB_NAMES = { "动态", "相册", "家人", "消息", "日历", "更多" };
	private static final Class<?>[] TAB_SCREENS = { FeedActivity.class, SpaceFavoritesActivity.class,
			FamilyListActivity.class, MsgDialogueListActivity.class, CalendarActivity.class, MoreActivity.class };
	/**
	 * Positions in TAB_NAMES used for badges: 0 is 动态 (the feed) and 3 is 消息 (messages).
	 */
	private static final int TAB_FEED = 0;
	private static final int TAB_MESSAGE = 3;

	/** The publish menu: each item opens PublishActivity for its kind of post. */
	private static final String[] POST_NAMES = { "多图", "日记", "书信", "活动", "视频", "提醒" };
	/**
	 * Parallel to POST_NAMES: menu item i gets tag -1 - i, so item 0 has tag -1 and maps back to
	 * multiphotoid, and item 5 has tag -6 and maps to calendar.
	 */
	private static final String[] POST_TYPES = { "multiphotoid", "blogid", "letterid", "eventid", "videoid", "calendar" };

	private LinearLayout llMenu, llNewMenu;
	private TextView[] tabs = new TextView[TAB_NAMES.length];
	private TextView tvNew;

	private BroadcastReceiver mReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("menu_show_broadcast_action") || action.equals("comment_bar_dismiss_broadcast_action")) {
				llMenu.setVisibility(View.VISIBLE);
			} else if (action.equals("menu_dismiss_broadcast_action") || action.equals("comment_bar_show_broadcast_action")) {
				// The comment bar takes the bottom of the screen, so the tab bar makes way for it.
				llMenu.setVisibility(View.GONE);
			} else if (action.equals("newfeed_broadcast_action")) {
				// A missing extra reads as 0, which clears the badge.
				setBadge(TAB_FEED, intent.getIntExtra("newfeednum", 0));
			} else if (action.equals("notice_show_broadcast_action")) {
				// The badge is set, not added to: PushReceiver sends noteNum 1, so the label reads
				// 消息(1) however many pushes came before.
				setBadge(TAB_MESSAGE, intent.getIntExtra("noteNum", 0));
			} else if (action.equals("notice_hide_broadcast_action")) {
				setBadge(TAB_MESSAGE, 0);
			} else if (action.equals("family_finish_broadcast_action")) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.BOTTOM);
		llNewMenu = new LinearLayout(this);
		llNewMenu.setBackgroundColor(Color.parseColor("#4A90D9"));
		llNewMenu.setVisibility(View.GONE);
		for (int i = 0; i < POST_NAMES.length; i++) {
			addItem(llNewMenu, POST_NAMES[i], -1 - i);
		}
		llMenu = new LinearLayout(this);
		llMenu.setBackgroundColor(Color.parseColor("#333333"));
		for (int i = 0; i < TAB_NAMES.length; i++) {
			tabs[i] = addItem(llMenu, TAB_NAMES[i], i);
		}
		// Its tag, 6, is past the end of TAB_SCREENS; onClick checks v == tvNew before the tag is
		// used as an index.
		tvNew = addItem(llMenu, "发布", TAB_NAMES.length);
		root.addView(llMenu, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		root.addView(llNewMenu, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);

		IntentFilter f = new IntentFilter();
		f.addAction("menu_show_broadcast_action");
		f.addAction("menu_dismiss_broadcast_action");
		f.addAction("comment_bar_show_broadcast_action");
		f.addAction("comment_bar_dismiss_broadcast_action");
		f.addAction("newfeed_broadcast_action");
		f.addAction("notice_show_broadcast_action");
		f.addAction("notice_hide_broadcast_action");
		f.addAction("family_finish_broadcast_action");
		registerReceiver(mReciever, f);

		// Takes the same path as a tap on the feed tab, clearing its badge and starting
		// FeedActivity once the receiver is in place.
		onClick(tabs[TAB_FEED]);
	}

	private TextView addItem(LinearLayout bar, String name, int tag) {
		TextView item = new TextView(this);
		item.setText(name);
		item.setTextColor(Color.WHITE);
		item.setGravity(Gravity.CENTER);
		item.setPadding(0, 24, 0, 24);
		item.setTag(tag);
		item.setOnClickListener(this);
		// Width 0 with weight 1 splits each bar evenly between its items.
		bar.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return item;
	}

	@Override
	public void onClick(View v) {
		int index = (Integer) v.getTag();
		if (v == tvNew) {
			llNewMenu.setVisibility(llNewMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return;
		}
		llNewMenu.setVisibility(View.GONE);
		if (index < 0) {
			// E.g. the third menu item has tag -3, and -1 - (-3) = 2 selects letterid as pidtype.
			startActivity(new Intent(this, PublishActivity.class).putExtra("pidtype", POST_TYPES[-1 - index]));
			return;
		}
		if (index == TAB_FEED) {
			setBadge(TAB_FEED, 0);
		}
		// Each tap calls startActivity for the tab's screen with no flags.
		startActivity(new Intent(this, TAB_SCREENS[index]));
	}

	/** The count follows the tab's name, e.g. "消息(3)"; 0 shows the name alone. */
	private void setBadge(int index, int num) {
		// A negative count also shows the name alone, since only num > 0 adds the suffix.
		tabs[index].setText(num > 0 ? TAB_NAMES[index] + "(" + num + ")" : TAB_NAMES[index]);
	}

	/**
	 * True for the family card QR code: the friend-card URL with fuid that MoreActivity encodes
	 * for MyQrcodeActivity.
	 */
	public static boolean isFamilyQRCode(String result) {
		// Both parts may appear anywhere in the string; FamilyListActivity takes the uid as the
		// text after fuid=.
		return result.contains("do=friendcard") && result.contains("fuid=");
	}

	/** Opens the calendar on date: "yyyy-MM-dd", or a time in seconds. */
	public static void startToCalendar(String date) {
		Intent intent = new Intent(instance, CalendarActivity.class);
		// A value with a dash passes through unchanged; anything else must parse as a long number
		// of seconds for TimeUtil.transDateline2, and a non-numeric value throws
		// NumberFormatException.
		intent.putExtra("date", date.contains("-") ? date : TimeUtil.transDateline2(Long.parseLong(date)));
		instance.startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReciever);
		// Cleared only if it still refers to this activity, so a newer instance created before
		// this one is destroyed keeps its reference.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
}
