/*
 * Tests reminders for the account alarm_dad: the list of locally stored reminders, a day's
 * reminders loaded from the server, an alarm firing at its time, and the daily sync together with
 * rescheduling after boot. Reminders are either created on the server through remind, under dad's
 * or alarm_gran's session, or written straight to the local Database as AlarmModel objects built
 * by alarm. The login method in @Before closes the previous Database, logs dad in and opens the
 * Database again, so each test starts with dad's store. Robolectric only records started services
 * and scheduled alarms, so runStartedServices runs the boot service by hand, and alert and
 * fireAlarm inspect and trigger what was scheduled.
 */
package com.wu.family.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wu.family.R;
import com.wu.family.TestApp;
import com.wu.family.alarm.database.Database;
import com.wu.family.model.AlarmModel;

import java.util.Calendar;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Reminders of the data file's alarm_dad (1403); alarm_gran (1404) sets some for him through the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	/**
	 * The account, password and uid are used by alarm, onServer and login. DAD_UID is also sent as
	 * the friends field, which makes a reminder set by alarm_gran one for dad.
	 */
	static final String DAD = "alarm_dad", DAD_PASS = "dad-pass", DAD_UID = "1403";

	Application app;

	@BeforeClass
	public static void server() {
		TestApp.host();
	}

	@Before
	public void login() {
		// The table of the last test's application is closed; this one opens dad's.
		Database.deactivate();
		// Database.init comes after the login, so the store opens with dad's session already in
		// place.
		app = RuntimeEnvironment.getApplication();
		TestApp.login(DAD, DAD_PASS);
		Database.init(app);
	}

	/** A reminder kept by the server (set by the account), its id. */
	static String remind(String account, String password, String... fields) {
		// Builds a flat key/value array: the caller's pairs first, then calendarsubmit=1 and the
		// m_auth token. Six fields, for example, give an array of ten.
		String[] all = new String[fields.length + 4];
		System.arraycopy(fields, 0, all, 0, fields.length);
		all[fields.length] = "calendarsubmit";
		all[fields.length + 1] = "1";
		all[fields.length + 2] = "m_auth";
		all[fields.length + 3] = TestApp.auth(account, password);
		try {
			// The new reminder's server id is read from data.id. Any failure, such as an error
			// reply without data, becomes an AssertionError, so the test stops at set-up.
			return TestApp.call("cp.php?ac=calendar", all).getJSONObject("data").getString("id");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Builds a local reminder that always belongs to dad's uid. Its alarmid is either a server id
	 * returned by remind or a local-only number such as 9001.
	 */
	static AlarmModel alarm(String alarmid, String subject, String repeatday, String time) {
		AlarmModel a = new AlarmModel();
		a.setAlarmid(alarmid);
		a.setSubject(subject);
		a.setRepeatday(repeatday);
		a.setTime(time);
		a.setUid(DAD_UID);
		return a;
	}

	/**
	 * Asks for the reminder's edit form under dad's session; an error of 0 is taken to mean the
	 * reminder still exists.
	 */
	static boolean onServer(String id) {
		return TestApp.call("cp.php?ac=calendar&op=editcalendar&id=" + id + "&m_auth=" + TestApp.auth(DAD, DAD_PASS))
				.optInt("error") == 0;
	}

	/** Runs the services the app started since the last call (Robolectric only records them). */
	void runStartedServices() {
		Intent i;
		// Drains every recorded start. Only AlarmBootService is run, through create, startCommand
		// and destroy; any other service is dropped.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (i.getComponent().getClassName().equals(AlarmBootService.class.getName()))
				Robolectric.buildService(AlarmBootService.class, i).create().startCommand(0, 1).destroy();
		}
	}

	/** The alarm set for AlarmAlertReceiver, or null. */
	ShadowAlarmManager.ScheduledAlarm alert() {
		// Returns the first scheduled alarm whose saved intent targets AlarmAlertReceiver, which
		// is the next reminder to go off.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(AlarmAlertReceiver.class.getName()))
				return a;
		return null;
	}

	@Test
	public void theListShowsTheLocalRemindersAndOneIsDeleted() {
		// The reminder is created on the server first so the local copy can carry its real id, and
		// deleting from the dialog can then remove it in both places.
		String id = remind(DAD, DAD_PASS, "subject", "吃降压药", "time", "08:30", "repeatday", "1");
		Database.create(alarm(id, "吃降压药", "1", "08:30"));
		AlarmListActivity list = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.listView);
		// The task fills the adapter's list off the main thread; the row shows once onPostExecute has notified the list.
		TestApp.waitUntil(() -> lv.getAdapter().getCount() == 1 && lv.getChildCount() == 1);
		// Runs what is still queued on the main thread, so the row's views hold their bound text.
		ShadowLooper.idleMainLooper();
		assertEquals("吃降压药", ((TextView) lv.getChildAt(0).findViewById(R.id.tvContent)).getText().toString());

		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		AlarmDialogActivity dialog = Robolectric.buildActivity(AlarmDialogActivity.class, open).setup().get();
		// repeatday 1 is shown as the 每天 prefix followed by the time.
		assertEquals("每天08:30", ((TextView) dialog.findViewById(R.id.tvTime)).getText().toString());
		assertEquals("吃降压药", ((TextView) dialog.findViewById(R.id.tvSubject)).getText().toString());
		// The one who set it may delete it, here and on the server.
		dialog.findViewById(R.id.llBelow2).performClick();
		TestApp.waitUntil(() -> "删除提醒成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dialog.isFinishing());
		assertFalse(onServer(id));
		assertEquals(0, Database.getAlarmCount());
	}

	@Test
	public void aDaysRemindersComeFromTheServer() {
		// alarm_gran sets this reminder, and the friends field naming dad's uid places it in dad's
		// day list.
		remind("alarm_gran", "gran-pass", "subject", "记得买菜", "time", "19:00", "repeatday", "1", "friends", DAD_UID);
		Calendar today = Calendar.getInstance();
		// The date is built unpadded, month then day, so the fifth of March gives 3-5 after the
		// year.
		String date = today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DAY_OF_MONTH);
		AlarmListDayActivity day = Robolectric.buildActivity(AlarmListDayActivity.class,
				new Intent(app, AlarmListDayActivity.class).putExtra("date", date)).setup().get();
		ListView lv = (ListView) day.findViewById(R.id.listView);
		TestApp.waitUntil(() -> row(lv, "记得买菜") != null);
		View row = row(lv, "记得买菜");
		assertEquals("每天19:00", ((TextView) row.findViewById(R.id.tvContent)).getText().toString());

		row.performClick();
		AlarmDialogActivity dialog = Robolectric.buildActivity(AlarmDialogActivity.class,
				shadowOf(day).getNextStartedActivity()).setup().get();
		assertEquals("老爸", ((TextView) dialog.findViewById(R.id.tvPerson)).getText().toString());
		// Dad is reminded, not the one who set it: he may stop it for himself only.
		assertFalse(dialog.findViewById(R.id.llBelow2).isShown());
		dialog.findViewById(R.id.llBelow).performClick();
		TestApp.waitUntil(() -> "设置不提醒成功！".equals(ShadowToast.getTextOfLatestToast()));

		AlarmListDayActivity again = Robolectric.buildActivity(AlarmListDayActivity.class,
				new Intent(app, AlarmListDayActivity.class).putExtra("date", date)).setup().get();
		// The day ends up either empty, announced by the toast, or with other reminders listed.
		// The check below holds in both cases.
		TestApp.waitUntil(() -> "此天没有设置提醒哦！".equals(ShadowToast.getTextOfLatestToast())
				|| ((ListView) again.findViewById(R.id.listView)).getAdapter().getCount() > 0);
		assertNull(row((ListView) again.findViewById(R.id.listView), "记得买菜"));
	}

	@Test
	public void aReminderGoesOffAtItsTime() {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		AlarmModel weekly = alarm("9001", "倒垃圾", "2", "09:00");
		// Calendar numbers Sunday as 1, so subtracting one makes Sunday 0 and Saturday 6. Using
		// tomorrow's weekday makes the next trigger tomorrow at 09:00 whatever the current time.
		weekly.setWday(String.valueOf(tomorrow.get(Calendar.DAY_OF_WEEK) - 1));
		Database.create(weekly);
		// As PublishActivity does after storing a reminder.
		app.sendBroadcast(new Intent(app, AlarmBootReceiver.class));
		// Delivering the broadcast makes the receiver start AlarmBootService. runStartedServices
		// then runs that service, which schedules the alarm.
		ShadowLooper.idleMainLooper();
		runStartedServices();

		ShadowAlarmManager.ScheduledAlarm set = alert();
		tomorrow.set(Calendar.HOUR_OF_DAY, 9);
		tomorrow.set(Calendar.MINUTE, 0);
		tomorrow.set(Calendar.SECOND, 0);
		tomorrow.set(Calendar.MILLISECOND, 0);
		// The alarm must fire at exactly tomorrow 09:00:00.000.
		assertEquals(tomorrow.getTimeInMillis(), set.triggerAtTime);

		// Firing the alarm should open AlarmDialogActivity from the application with isTime set,
		// and leave a held wake lock.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(set);
		ShadowLooper.idleMainLooper();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmDialogActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("isTime", false));
		PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wake.isHeld());

		ActivityController<AlarmDialogActivity> c = Robolectric.buildActivity(AlarmDialogActivity.class, open).setup();
		// The character is picked by DAY_OF_WEEK minus one, so a Sunday (1) uses index 0 of the
		// string.
		assertEquals("每星期" + "日一二三四五六".charAt(tomorrow.get(Calendar.DAY_OF_WEEK) - 1) + "09:00",
				((TextView) c.get().findViewById(R.id.tvTime)).getText().toString());
		assertEquals("倒垃圾", ((TextView) c.get().findViewById(R.id.tvSubject)).getText().toString());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		c.get().findViewById(R.id.btClose).performClick();
		// Closing the dialog and running it to destroy must release the wake lock and stop the
		// vibration.
		c.pause().stop().destroy();
		assertFalse(wake.isHeld());
		assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void remindersSyncFromTheServerAndAreSetAgainAfterBoot() {
		// Started with the application: the daily sync is armed for 00:02 and runs now.
		boolean armed = false;
		// Looks through the alarms scheduled at application start for one aimed at
		// AlarmUpdateReceiver.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms())
			armed |= shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
					.equals(AlarmUpdateReceiver.class.getName());
		assertTrue(armed);
		remind("alarm_gran", "gran-pass", "subject", "给奶奶打电话", "time", "23:59", "repeatday", "1", "friends", DAD_UID);
		// Cleared so that the peek below only sees a service started by this sync run.
		shadowOf(app).clearStartedServices();
		Robolectric.buildService(AlarmUpdateService.class).create().startCommand(0, 1);
		// The wait ends once the update service has started another service, which is taken as the
		// point where the synced reminders are stored.
		TestApp.waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
		boolean synced = false;
		for (AlarmModel a : Database.getAll())
			synced |= a.getSubject().equals("给奶奶打电话");
		assertTrue(synced);

		// A one-off reminder whose time has passed stays out of the way after a reboot.
		AlarmModel past = alarm("9002", "昨天的会", "0", "10:00");
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		past.setYear(String.valueOf(yesterday.get(Calendar.YEAR)));
		past.setMonth(String.valueOf(yesterday.get(Calendar.MONTH) + 1));
		past.setDay(String.valueOf(yesterday.get(Calendar.DAY_OF_MONTH)));
		Database.create(past);
		// Cleared so runStartedServices only runs what the boot broadcast starts.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		runStartedServices();
		// The alert's saved intent carries the AlarmModel under "alarm". It must not be the past
		// reminder, and the trigger time must equal its getAlarmTime.
		AlarmModel next = (AlarmModel) shadowOf(alert().operation).getSavedIntent().getSerializableExtra("alarm");
		assertNotEquals("昨天的会", next.getSubject());
		assertEquals(next.getAlarmTime().getTimeInMillis(), alert().triggerAtTime);
	}

	/** The list's row that shows s, or null. */
	static View row(ListView list, String s) {
		// Idles first so the rows exist. The match uses contains, because the row's tvComment text
		// may hold more than the subject.
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			TextView t = (TextView) r.findViewById(R.id.tvComment);
			if (t != null && t.getText().toString().contains(s))
				return r;
		}
		return null;
	}
}
