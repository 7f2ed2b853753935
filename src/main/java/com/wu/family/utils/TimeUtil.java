/*
 * Turns Unix timestamps in seconds into display strings, using the deprecated Date getters in the
 * default time zone. The relative formatters measure the gap to the current clock and pick a unit
 * such as minutes, hours or days. For gaps of a week or more, or for future times, they fall back
 * to the absolute formatters. getTimeIncludeZero pads single-digit fields for most of the
 * formatters, and the TIME_A_* constants are in milliseconds.
 */
package com.wu.family.utils;

import java.util.Calendar;
import java.util.Date;

public class TimeUtil {
	/**
	 * These give 60000 for a minute, 3600000 for an hour, 86400000 for a day and 604800000 for a
	 * week.
	 */
	public static long TIME_A_MIN = 60 * 1000;
	public static long TIME_A_HOUR = TIME_A_MIN * 60;
	public static long TIME_A_DAY = TIME_A_HOUR * 24;
	public static long TIME_A_WEEK = TIME_A_DAY * 7;

	/**
	 * @param time
	 *            单位是：秒
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static String transTimeToString(long time) {
		String mytime = "";
		// The parameter is a long, so the multiplication stays in long arithmetic.
		Date tt = new Date(time * 1000); // 单位是毫秒
		// getYear counts from 1900 and getMonth starts at 0, so both are shifted to give padded
		// yyyy-MM-dd HH:mm.
		mytime = (tt.getYear() + 1900) + "-"
				+ getTimeIncludeZero((tt.getMonth() + 1) + "") + "-"
				+ getTimeIncludeZero((tt.getDate()) + "") + " "
				+ getTimeIncludeZero((tt.getHours()) + "") + ":"
				+ getTimeIncludeZero((tt.getMinutes()) + "");
		return mytime;
	}
	
	/**
	 * @param time
	 *            单位是：秒
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static String transTimeToString2(long time) {
		String mytime = "";
		Date tt = new Date(time * 1000); // 单位是毫秒
		mytime = getTimeIncludeZero((tt.getHours()) + "") + ":"
				+ getTimeIncludeZero((tt.getMinutes()) + "");
		return mytime;
	}

	/**
	 * 时间轴上的时间如果是小于10的个位数则在前补0
	 * 
	 * @param timeString
	 * @return
	 */
	public static String getTimeIncludeZero(String timeString) {
		String result = "";
		int timeStringLength = timeString.length();
		// Only one-character input is padded, so "7" becomes "07" while "12" and "" come back
		// unchanged.
		if (1 == timeStringLength) {
			result = "0" + timeString;
		} else {
			result = timeString;
		}
		return result;
	}

	/**
	 * @param time
	 *            单位是：秒
	 * @return
	 */
	public static String transTime(long time) {
		String retime = "";
		Date now = new Date();
		Date tt = new Date(time * 1000); // 单位是毫秒

		long now_t = now.getTime();
		long t_t = tt.getTime();
		long time_dif = now_t - t_t;

		// A gap of a week or more, or a negative gap for a future time, yields the absolute date
		// and time instead of a relative phrase.
		if (time_dif >= TIME_A_WEEK || time_dif < 0) {
			retime = transTimeToString(time);
		} else if (time_dif > TIME_A_DAY) {
			retime = (time_dif / TIME_A_DAY) + "天前";
		} else if (time_dif > TIME_A_HOUR) {
			retime = (time_dif / TIME_A_HOUR) + "小时前";
		} else if (time_dif > TIME_A_MIN) {
			retime = (time_dif / TIME_A_MIN) + "分钟前";
		} else {
			// A gap of a minute or less is shown in truncated seconds; for example, 59999 ms gives
			// "59秒前".
			retime = (time_dif / 1000) + "秒前";
		}
		return retime;
	}
	
	/**
	 * @param time
	 *            单位是：秒
	 * @return
	 */
	public static String transTime2(long time) {
		String retime = "";
		Date now = new Date();
		Date tt = new Date(time * 1000); // 单位是毫秒

		long now_t = now.getTime();
		long t_t = tt.getTime();
		long time_dif = now_t - t_t;

		// transTime2 uses the same thresholds as transTime, but its fallback shows only HH:mm.
		if (time_dif >= TIME_A_WEEK || time_dif < 0) {
			retime = transTimeToString2(time);
		} else if (time_dif > TIME_A_DAY) {
			retime = (time_dif / TIME_A_DAY) + "天前";
		} else if (time_dif > TIME_A_HOUR) {
			retime = (time_dif / TIME_A_HOUR) + "小时前";
		} else if (time_dif > TIME_A_MIN) {
			retime = (time_dif / TIME_A_MIN) + "分钟前";
		} else {
			retime = (time_dif / 1000) + "秒前";
		}
		return retime;
	}

	public static String transEndTime(long time) {
		String end = "已截止";
		Date now = new Date();
		Date tt = new Date(time * 1000); // 单位是毫秒

		long now_t = now.getTime();
		long t_t = tt.getTime();
		// The subtraction is reversed so that a future deadline gives a positive gap.
		long time_dif = t_t - now_t;

		// A deadline that is now or already past keeps the default text.
		if (time_dif > 0) {
			if (time_dif > TIME_A_DAY) {
				end = (time_dif / TIME_A_DAY) + "天后";
			} else if (time_dif > TIME_A_HOUR) {
				end = (time_dif / TIME_A_HOUR) + "小时后";
			} else if (time_dif > TIME_A_MIN) {
				end = (time_dif / TIME_A_MIN) + "分钟后";
			} else {
				end = (time_dif / 1000) + "秒后";
			}
		}
		return end;
	}

	/**
	 * @param time
	 *            单位是：秒
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static String transDateToString(long time) {
		String mytime = "";
		Date tt = new Date(time * 1000); // 单位是毫秒
		// Only the padded month and day are kept, as MM-dd.
		mytime =
				new StringBuilder().append(
						getTimeIncludeZero((tt.getMonth() + 1) + "")).append("-")
						.append(getTimeIncludeZero((tt.getDate()) + ""))
						.toString();
		return mytime;
	}

	/**
	 * @param timestamp
	 *            yyyy-MM-dd
	 * @return
	 */
	public static String transDate(String timestamp) {
		String redate = "";
		// Anything that does not split into exactly three parts gives an empty result, and a
		// non-numeric part throws NumberFormatException.
		String[] dd = timestamp.split("-");
		if(dd.length!=3) {
			redate = "";
		}else {
			// The deprecated constructor takes the year minus 1900 and a zero-based month, and
			// yields local midnight of that day.
			Date date = new Date(Integer.parseInt(dd[0])-1900, Integer.parseInt(dd[1])-1, Integer.parseInt(dd[2]));
			long time = date.getTime()/1000;
			redate = transDate(time);
		}
		return redate;
	}
	/**
	 * @param time
	 *            单位是：秒
	 * @return
	 */
	public static String transDate(long time) {
		// The default covers gaps from 0 up to one day, measured from the timestamp and not from
		// calendar midnight.
		String redate = "今天";
		Date now = new Date();
		Date tt = new Date(time * 1000); // 单位是毫秒

		long now_t = now.getTime();
		long t_t = tt.getTime();
		long time_dif = now_t - t_t;

		if (time_dif >= TIME_A_WEEK || time_dif < 0) {
			redate = transDateToString(time);
		} else if (time_dif > TIME_A_DAY) {
			// A whole-day count of 1 or 2 gets a fixed word, and 3 to 6 gets the weekday name from
			// getDay, where 0 is Sunday; for example, 3.5 days truncates to 3.
			int index = (int)(time_dif / TIME_A_DAY);
			if (index == 1) {
				redate = "昨天";
			} else if (index == 2) {
				redate = "前天";
			} else {
				int type = tt.getDay();
				if(type==0) {
					redate = "周日";
				}else if(type==1) {
					redate = "周一";
				}else if(type==2) {
					redate = "周二";
				}else if(type==3) {
					redate = "周三";
				}else if(type==4) {
					redate = "周四";
				}else if(type==5) {
					redate = "周五";
				}else if(type==6) {
					redate = "周六";
				}
			}
		}
		return redate;
	}
	/**
	 * 格式化时间戳
	 * @param time 时间戳
	 * @return yyyy-MM-dd HH:mm
	 */
	@SuppressWarnings("deprecation")
	public static String transDateline(int time) {
		String result = "";
		// The 1000L literal moves the int seconds into long arithmetic before multiplying, so the
		// product does not overflow int.
		Date date = new Date(time*1000L);
		// Unlike transDateline2, the month, day and hour are not padded; only the minute is, so
		// minute 5 gives ":05".
		result += date.getYear()+1900;
		result += "-"+(date.getMonth()+1);
		result += "-"+date.getDate();
		result += " "+date.getHours();
		int minute = date.getMinutes();
		result += ":"+(minute>=10?minute:"0"+minute);
		return result;
	}

	/**
	 * 格式化时间戳
	 * @param time 时间戳
	 * @return yyyy-MM-dd
	 */
	@SuppressWarnings("deprecation")
	public static String transDateline2(long time) {
		String result = "";
		Date date = new Date(time * 1000);
		result += date.getYear() + 1900;
		result += "-" + getTimeIncludeZero((date.getMonth() + 1) + "");
		result += "-" + getTimeIncludeZero(date.getDate() + "");
		return result;
	}

	/**
	 * 格式化时间戳
	 * @param time 时间戳
	 * @param type 0 = yyyy-MM-dd HH:mm; 1 = yyyy-MM-dd
	 * @return yyyy-MM-dd HH:mm
	 */
	@SuppressWarnings("deprecation")
	public static String transDateline(int time, int type) {
		String result = "";
		Date date = new Date(time*1000L);
		result += date.getYear()+1900;
		result += "-"+(date.getMonth()+1);
		result += "-"+date.getDate();
		// Type 0 adds the hour and minute; any other value returns just the date.
		if (type == 0) {
			result += " "+date.getHours();
			int minute = date.getMinutes();
			result += ":"+(minute>=10?minute:"0"+minute);
		}
		return result;
	}

	/**
	 * 获取日期串
	 * @param calendar
	 * @return
	 */
	public static String getDateStr(Calendar calendar) {
        // Calendar.MONTH starts at 0, so one is added before padding.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return new StringBuilder().append(year).append("-").append(getTimeIncludeZero(month + ""))
                .append("-").append(getTimeIncludeZero(day+"")).toString();
	}
	
	/**
	 * 获取日期串
	 * @param date
	 * @return
	 */
	public static String getDateStr(Date date) {
		// The Calendar uses the default time zone and locale, like the Date-based formatters.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return getDateStr(calendar);
	}
}
