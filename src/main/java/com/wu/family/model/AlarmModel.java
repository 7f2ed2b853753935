/*
 * Holds one reminder's fields as strings and works out when it next rings. getAlarmTime turns
 * time, repeatday and the date fields into a Calendar. getOutdated, getTimeUntilNextAlarmMessage
 * and schedule all build on it, and schedule hands the whole model to AlarmManager as a serialized
 * extra. Missing or unparsable numbers count as 0 through toInt.
 */
package com.wu.family.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.wu.family.alarm.AlarmAlertReceiver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 一条日历提醒，存在本地数据库里，并由 AlarmManager 按时叫醒 AlarmAlertReceiver。
 * repeatday: 0 一次 (year-month-day), 1 每天, 2 每星期 (wday, 0 = 星期日), 3 每月 (day), 4 每年 (month-day).
 * time is "HH:mm", month is 1-12.
 */
public class AlarmModel implements Serializable {

	/**
	 * Indexed by wday with 0 for Sunday. getTimeDescription takes wday modulo 7, so 7 maps back to
	 * Sunday.
	 */
	private static final String[] DAY_OF_WEEKS = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	private int id;
	private String alarmid = "";
	private boolean active = true;
	private boolean vibrate = true;
	private String subject = "";
	private String year = "";
	private String month = "";
	private String day = "";
	private String wday = "";
	private String time = "";
	private String uid = "";
	private String touids = "";
	private String repeatday = "";
	private String idtype = "";
	/**
	 * This list goes into the alarm Intent along with the model, so everything in it must be
	 * serializable.
	 */
	private ArrayList<User> userList = new ArrayList<User>();

	/**
	 * The next time the alarm rings from now on. A one-off alarm gives its own date, even when it is
	 * past (see getOutdated).
	 */
	public Calendar getAlarmTime() {
		Calendar now = Calendar.getInstance();
		Calendar alarm = Calendar.getInstance();
		// Starts from today at the given hour and minute, with seconds cleared. A time without ':'
		// gives minute 0, so "8" means 08:00.
		alarm.set(Calendar.HOUR_OF_DAY, toInt(time.split(":")[0]));
		alarm.set(Calendar.MINUTE, time.contains(":") ? toInt(time.split(":")[1]) : 0);
		alarm.set(Calendar.SECOND, 0);
		alarm.set(Calendar.MILLISECOND, 0);
		if (repeatday.equals("0")) {
			alarm.set(toInt(year), toInt(month) - 1, toInt(day));
		} else if (repeatday.equals("2")) {
			// Calendar counts Sunday as 1, so wday + 1 is the target weekday. Example: wday 3 on a
			// Monday (2) gives (4 - 2 + 7) % 7 = 2 days ahead. On a Wednesday after the time has
			// passed it gives 0, and the check below moves the alarm a week on.
			alarm.add(Calendar.DAY_OF_MONTH, (toInt(wday) + 1 - alarm.get(Calendar.DAY_OF_WEEK) + 7) % 7);
			if (!alarm.after(now)) {
				alarm.add(Calendar.DAY_OF_MONTH, 7);
			}
		} else if (repeatday.equals("3")) {
			// months without that day (the 31st, for example) are skipped
			alarm.set(Calendar.DAY_OF_MONTH, 1);
			// Tries up to 12 months starting from this one, working from the 1st so that adding a
			// month never lands on a clamped day. Example: day 31 on 10 February skips February
			// (28 days), then March 31 is after now and wins.
			for (int i = 0; i < 12; i++) {
				if (toInt(day) <= alarm.getActualMaximum(Calendar.DAY_OF_MONTH)) {
					alarm.set(Calendar.DAY_OF_MONTH, toInt(day));
					if (alarm.after(now)) {
						break;
					}
					// This month's date has already passed, so reset to the 1st before moving to
					// the next month.
					alarm.set(Calendar.DAY_OF_MONTH, 1);
				}
				alarm.add(Calendar.MONTH, 1);
			}
		} else if (repeatday.equals("4")) {
			// 2月29日 rings in leap years only
			for (int i = 0; i < 8; i++) {
				// The day is set to 1 before the month, so a current day such as the 31st can't
				// roll the month over. Up to 8 years are tried; for 29 February, non-leap years
				// fail the length check and the year moves on.
				alarm.set(Calendar.DAY_OF_MONTH, 1);
				alarm.set(Calendar.MONTH, toInt(month) - 1);
				if (toInt(day) <= alarm.getActualMaximum(Calendar.DAY_OF_MONTH)) {
					alarm.set(Calendar.DAY_OF_MONTH, toInt(day));
					if (alarm.after(now)) {
						break;
					}
				}
				alarm.add(Calendar.YEAR, 1);
			}
		} else if (!alarm.after(now)) {
			// 每天
			alarm.add(Calendar.DAY_OF_MONTH, 1);
		}
		return alarm;
	}

	/** Worded as AlarmDialogActivity shows a calendar entry. */
	public String getTimeDescription() {
		if (repeatday.equals("0")) {
			return year + "-" + month + "-" + day + " " + time;
		} else if (repeatday.equals("1")) {
			return "每天" + time;
		} else if (repeatday.equals("2")) {
			return "每" + DAY_OF_WEEKS[toInt(wday) % 7] + time;
		} else if (repeatday.equals("3")) {
			return "每月" + day + "日" + time;
		} else if (repeatday.equals("4")) {
			return "每年" + month + "月" + day + "日" + time;
		}
		return time;
	}

	public String getTimeUntilNextAlarmMessage() {
		if (getOutdated()) {
			return "提醒时间已过";
		}
		// Adding 59999 ms rounds up to whole minutes, so 90 s ahead gives 2 minutes. Example: 1560
		// minutes give 1 day, 26 % 24 = 2 hours and 0 minutes, worded as 1天2小时 with the zero
		// minutes left out.
		long minutes = (getAlarmTime().getTimeInMillis() - System.currentTimeMillis() + 59999) / 60000;
		long days = minutes / (60 * 24);
		long hours = minutes / 60 % 24;
		minutes = minutes % 60;
		String message = "提醒将在";
		if (days > 0) {
			message += days + "天";
		}
		if (hours > 0) {
			message += hours + "小时";
		}
		// Minutes are shown when nonzero, or when they are the only unit, so something always sits
		// between the two fixed phrases.
		if (minutes > 0 || (days == 0 && hours == 0)) {
			message += minutes + "分钟";
		}
		return message + "后响起";
	}

	/** Only a one-off alarm whose time has passed is outdated. */
	public boolean getOutdated() {
		return repeatday.equals("0") && !getAlarmTime().after(Calendar.getInstance());
	}

	/**
	 * Sets the AlarmManager alarm that sends this model to AlarmAlertReceiver. Request code 0 and
	 * FLAG_CANCEL_CURRENT, so there is one pending alarm at a time and AlarmBootService can cancel
	 * it. A past one-off alarm is not set, or it would ring again at once.
	 */
	public void schedule(Context context) {
		if (getOutdated()) {
			return;
		}
		Intent intent = new Intent(context, AlarmAlertReceiver.class);
		// The whole model travels as a Serializable extra and reaches AlarmAlertReceiver in that
		// form.
		intent.putExtra("alarm", this);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, getAlarmTime().getTimeInMillis(), pendingIntent);
	}

	/**
	 * Any failure to parse, including a null value, gives 0 instead of throwing.
	 */
	private static int toInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAlarmid() {
		return alarmid;
	}

	public void setAlarmid(String alarmid) {
		this.alarmid = alarmid;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean getVibrate() {
		return vibrate;
	}

	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getWday() {
		return wday;
	}

	public void setWday(String wday) {
		this.wday = wday;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getTouids() {
		return touids;
	}

	public void setTouids(String touids) {
		this.touids = touids;
	}

	public String getRepeatday() {
		return repeatday;
	}

	public void setRepeatday(String repeatday) {
		this.repeatday = repeatday;
	}

	public String getIdtype() {
		return idtype;
	}

	public void setIdtype(String idtype) {
		this.idtype = idtype;
	}

	public ArrayList<User> getUserList() {
		return userList;
	}

	public void setUserList(ArrayList<User> userList) {
		this.userList = userList;
	}
}
