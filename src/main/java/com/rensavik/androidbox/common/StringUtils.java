/*
 * String helpers: isEmail checks an address against a fixed pattern, and friendly_time turns a
 * "yyyy-MM-dd HH:mm:ss" timestamp into a relative label. The label is minutes or hours for today,
 * a word for one or two days back, "N天前" up to ten days back, and otherwise the plain date.
 */
package com.rensavik.androidbox.common;

import android.text.format.DateUtils;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtils {

	private static final Pattern EMAIL = Pattern
			.compile("^[\\w\\.\\-+]+@[\\w\\-]+(\\.[\\w\\-]+)+$");

	/**
	 * 是否为合法的邮箱地址
	 */
	public static boolean isEmail(String email) {
		// Null, empty or whitespace-only input is rejected before matching.
		if (email == null || email.trim().length() == 0) {
			return false;
		}
		return EMAIL.matcher(email).matches();
	}

	/**
	 * 以友好的方式显示时间，如 "3分钟前"、"昨天"（参数格式 yyyy-MM-dd HH:mm:ss）
	 */
	public static String friendly_time(String sdate) {
		if (sdate == null) {
			return "";
		}
		Date time;
		try {
			time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sdate);
		} catch (ParseException e) {
			// Unparseable input is returned unchanged rather than as an empty string.
			return sdate;
		}
		Calendar cal = Calendar.getInstance();
		long diff = cal.getTimeInMillis() - time.getTime();
		String curDate = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
		String paramDate = new SimpleDateFormat("yyyy-MM-dd").format(time);
		if (curDate.equals(paramDate)) {
			// Hours are truncated: 90 minutes ago gives 1 and "1小时前", and 30 seconds ago gives
			// hour 0 and, through the minimum of 1, "1分钟前".
			int hour = (int) (diff / DateUtils.HOUR_IN_MILLIS);
			if (hour == 0) {
				return Math.max(diff / DateUtils.MINUTE_IN_MILLIS, 1) + "分钟前";
			}
			return hour + "小时前";
		}
		Calendar day = Calendar.getInstance();
		day.setTime(time);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// Days are counted from midnight of the given day to now. For example, 23:00 yesterday
		// seen at 01:00 today is 26 hours, which divides to 1 and gives "昨天".
		int days = (int) ((cal.getTimeInMillis() - day.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS);
		if (days == 1) {
			return "昨天";
		} else if (days == 2) {
			return "前天";
		} else if (days > 2 && days <= 10) {
			return days + "天前";
		}
		// More than ten days back, or any other case not covered above, falls back to the
		// yyyy-MM-dd date.
		return paramDate;
	}
}
