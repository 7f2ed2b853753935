package com.wu.family.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.timessquare.CalendarView;
import com.wu.family.MainGroupActivity;
import com.wu.family.R;
import com.wu.family.TestApp;
import com.wu.family.feed.FeedData;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The calendar tab (CalendarActivity) of user 1201, whose family (1202) and own posts are dated today. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
	static final String ME = "13800001201", PASS = "space-pass";
	/** The colour the calendar gives the number of a day with posts. */
	static final int POSTS = 0xFF2E7D32;

	@BeforeClass
	public static void reminder() {
		TestApp.host();
		// A reminder on the 15th of every month.
		TestApp.call("cp.php?ac=calendar", "subject", "交电费", "time", "09:00", "repeatday", "3", "day", "15",
				"m_auth", TestApp.auth(ME, PASS));
	}

	/** Logs in and returns the main screen, which has opened the timeline tab. */
	static MainGroupActivity main() {
		Intent main = TestApp.login(ME, PASS);
		MainGroupActivity group = Robolectric.buildActivity(MainGroupActivity.class, main).setup().get();
		shadowOf(group).getNextStartedActivity();
		return group;
	}

	static CalendarActivity next(MainGroupActivity group) {
		Intent intent = shadowOf(group).getNextStartedActivity();
		assertEquals(CalendarActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
	}

	/** Logs in and opens the calendar from its tab on the main screen. */
	static CalendarActivity open() {
		MainGroupActivity group = main();
		ViewGroup root = (ViewGroup) ((ViewGroup) group.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) root.getChildAt(0)).getChildAt(4).performClick();
		return next(group);
	}

	/** The cell of this day in the month the calendar shows (days of other months are grey). */
	static TextView day(CalendarView calendar, int day) {
		for (int row = 2; row < calendar.getChildCount(); row++) {
			ViewGroup week = (ViewGroup) calendar.getChildAt(row);
			for (int i = 0; i < week.getChildCount(); i++) {
				TextView cell = (TextView) week.getChildAt(i);
				if (cell.getText().toString().equals(String.valueOf(day)) && cell.getCurrentTextColor() != Color.LTGRAY)
					return cell;
			}
		}
		throw new AssertionError("no day " + day);
	}

	/** Whether the cell draws the dot of a day with reminders. */
	static boolean dotted(View cell) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
		cell.draw(canvas);
		return ((ShadowLegacyCanvas) Shadow.extract(canvas)).getCirclePaintHistoryCount() > 0;
	}

	/** Whether a row of the day's list (laid out as on the screen) shows this text. */
	static boolean listed(CalendarActivity c, String text) {
		ListView list = c.findViewById(R.id.listView);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 6000);
		return FeedData.text(list, text) != null;
	}

	@Test
	public void monthMarksDaysWithPostsAndADayListsItsPosts() {
		CalendarActivity c = open();
		CalendarView calendar = c.findViewById(R.id.calendar);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		TestApp.waitUntil(() -> day(calendar, today).getCurrentTextColor() == POSTS);

		day(calendar, today).performClick();
		TestApp.waitUntil(() -> listed(c, "今年种的青菜") && listed(c, "沙滩上的一天"));
	}

	@Test
	public void aDayChosenWhileAnotherDayLoadsListsOnlyItsOwnPosts() {
		CalendarActivity c = open();
		CalendarView calendar = c.findViewById(R.id.calendar);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		TestApp.waitUntil(() -> day(calendar, today).getCurrentTextColor() == POSTS);

		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		day(calendar, today).performClick();
		background.runNext(); // today's posts have come, and wait for the main thread
		day(calendar, today == 1 ? 2 : 1).performClick();
		background.runAll();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("此日无提醒和动态哦.", ShadowToast.getTextOfLatestToast());
		assertFalse(listed(c, "今年种的青菜"));
	}

	@Test
	public void movingToTheNextMonthMarksItsReminders() {
		CalendarActivity c = open();
		CalendarView calendar = c.findViewById(R.id.calendar);
		TestApp.waitUntil(() -> dotted(day(calendar, 15)));

		((ViewGroup) calendar.getChildAt(0)).getChildAt(2).performClick(); // the next month
		Calendar next = Calendar.getInstance();
		next.add(Calendar.MONTH, 1);
		assertEquals(new SimpleDateFormat("yyyy年M月").format(next.getTime()),
				((TextView) ((ViewGroup) calendar.getChildAt(0)).getChildAt(1)).getText().toString());
		TestApp.waitUntil(() -> dotted(day(calendar, 15)));
	}

	@Test
	public void theTimelineOpensTheCalendarOnAnEarlierMonth() {
		MainGroupActivity group = main();
		Calendar earlier = Calendar.getInstance();
		earlier.add(Calendar.MONTH, -1);
		earlier.set(Calendar.DAY_OF_MONTH, 15);
		MainGroupActivity.startToCalendar(new SimpleDateFormat("yyyy-MM-dd").format(earlier.getTime()));
		CalendarActivity c = next(group);
		CalendarView calendar = c.findViewById(R.id.calendar);
		TestApp.waitUntil(() -> "此日无提醒和动态哦.".equals(ShadowToast.getTextOfLatestToast()));
		TestApp.waitUntil(() -> dotted(day(calendar, 15)));
		assertEquals(Color.WHITE, day(calendar, 15).getCurrentTextColor());
	}
}
