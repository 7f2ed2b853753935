package com.wu.family.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.wu.family.alarm.AlarmAlertReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * When a reminder rings next (AlarmModel.getAlarmTime), for each repeat type, against the real clock; and that a
 * past one-off reminder is not set.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmModelTest {

	static AlarmModel alarm(String repeatday, String time) {
		AlarmModel a = new AlarmModel();
		a.setRepeatday(repeatday);
		a.setTime(time);
		return a;
	}

	static String hhmm(Calendar c) {
		return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	/** The first day from today on that the rule allows, at time, later than now: counted day by day. */
	static long expected(String time, Predicate<Calendar> rule) {
		Calendar now = Calendar.getInstance();
		Calendar c = (Calendar) now.clone();
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
		c.set(Calendar.MINUTE, Integer.parseInt(time.substring(3)));
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		while (!(rule.test(c) && c.after(now)))
			c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	@Test
	public void repeatingRemindersRingAtTheirNextOccurrence() {
		Calendar now = Calendar.getInstance();
		Calendar later = (Calendar) now.clone();
		later.add(Calendar.MINUTE, 2);
		// This minute has begun (today's time is past); two minutes on is still to come today.
		for (String time : new String[] { hhmm(now), hhmm(later) }) {
			assertEquals(time, expected(time, c -> true), alarm("1", time).getAlarmTime().getTimeInMillis());
			for (int wday = 0; wday < 7; wday++) {
				AlarmModel a = alarm("2", time);
				a.setWday(String.valueOf(wday));
				final int w = wday;
				assertEquals(time + " wday " + wday, expected(time, c -> c.get(Calendar.DAY_OF_WEEK) - 1 == w),
						a.getAlarmTime().getTimeInMillis());
			}
			// Every day of the month, the 29th to 31st skipping the months that lack them.
			for (int day = 1; day <= 31; day++) {
				AlarmModel a = alarm("3", time);
				a.setDay(String.valueOf(day));
				final int d = day;
				assertEquals(time + " day " + day, expected(time, c -> c.get(Calendar.DAY_OF_MONTH) == d),
						a.getAlarmTime().getTimeInMillis());
			}
			// Today, 29 February (leap years only), New Year's Eve and Day.
			int[][] dates = { { now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH) }, { 2, 29 }, { 12, 31 }, { 1, 1 } };
			for (int[] md : dates) {
				AlarmModel a = alarm("4", time);
				a.setMonth(String.valueOf(md[0]));
				a.setDay(String.valueOf(md[1]));
				assertEquals(time + " " + md[0] + "-" + md[1],
						expected(time, c -> c.get(Calendar.MONTH) + 1 == md[0] && c.get(Calendar.DAY_OF_MONTH) == md[1]),
						a.getAlarmTime().getTimeInMillis());
			}
		}
	}

	@Test
	public void aOneOffReminderRingsOnItsDateAndIsNotSetOncePast() {
		Application app = RuntimeEnvironment.getApplication();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		AlarmModel next = alarm("0", "07:05");
		next.setYear(String.valueOf(tomorrow.get(Calendar.YEAR)));
		next.setMonth(String.valueOf(tomorrow.get(Calendar.MONTH) + 1));
		next.setDay(String.valueOf(tomorrow.get(Calendar.DAY_OF_MONTH)));
		tomorrow.set(Calendar.HOUR_OF_DAY, 7);
		tomorrow.set(Calendar.MINUTE, 5);
		tomorrow.set(Calendar.SECOND, 0);
		tomorrow.set(Calendar.MILLISECOND, 0);
		assertEquals(tomorrow.getTimeInMillis(), next.getAlarmTime().getTimeInMillis());
		assertFalse(next.getOutdated());
		next.schedule(app);
		List<ShadowAlarmManager.ScheduledAlarm> set = alerts(app);
		assertEquals(1, set.size());
		assertEquals(tomorrow.getTimeInMillis(), set.get(0).triggerAtTime);

		// Today at this minute: past, it keeps its own date (not tomorrow's), and setting it leaves the alarm as it was.
		Calendar now = Calendar.getInstance();
		AlarmModel past = alarm("0", hhmm(now));
		past.setYear(String.valueOf(now.get(Calendar.YEAR)));
		past.setMonth(String.valueOf(now.get(Calendar.MONTH) + 1));
		past.setDay(String.valueOf(now.get(Calendar.DAY_OF_MONTH)));
		assertEquals(now.get(Calendar.DAY_OF_YEAR), past.getAlarmTime().get(Calendar.DAY_OF_YEAR));
		assertTrue(past.getOutdated());
		assertEquals("提醒时间已过", past.getTimeUntilNextAlarmMessage());
		past.schedule(app);
		set = alerts(app);
		assertEquals(1, set.size());
		assertEquals(tomorrow.getTimeInMillis(), set.get(0).triggerAtTime);
	}

	/** The alarms set for AlarmAlertReceiver. */
	static List<ShadowAlarmManager.ScheduledAlarm> alerts(Application app) {
		List<ShadowAlarmManager.ScheduledAlarm> l = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(AlarmAlertReceiver.class.getName()))
				l.add(a);
		return l;
	}
}
