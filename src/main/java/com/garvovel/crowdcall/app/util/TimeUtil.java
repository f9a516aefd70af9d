/*
 * Converts the wall clock to epoch seconds and formats those seconds for display. Each formatter
 * multiplies the seconds by 1000 to build a java.util.Date, which counts milliseconds.
 */
package com.garvovel.crowdcall.app.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Times are epoch seconds, as the server takes them.
 */
public class TimeUtil {

	public static long getNowEpochTime() {
		// Integer division drops the milliseconds, so 1700000000999 ms gives 1700000000.
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * For example "Tue, Dec 15, 2026 3:05 PM".
	 */
	public static String getDisplayTimeFullDetail(long epochTime) {
		return new SimpleDateFormat("EEE, MMM dd, yyyy h:mm aaa").format(new Date(epochTime * 1000));
	}

	/**
	 * List rows show the time of day for today and the date for other days, in the device's formats.
	 */
	public static String getDisplayTime(Context context, long epochTime) {
		Date date = new Date(epochTime * 1000);
		// isToday judges the day in the device's default time zone.
		if (DateUtils.isToday(date.getTime())) {
			return DateFormat.getTimeFormat(context).format(date);
		}
		return DateFormat.getDateFormat(context).format(date);
	}

	/**
	 * The current time of day in the given zone, for example "3:05 PM".
	 */
	public static String getCurrentDisplayTime(TimeZone timeZone) {
		SimpleDateFormat df = new SimpleDateFormat("h:mm aaa");
		// The zone is set on this formatter only; getDisplayTimeFullDetail formats in the default
		// zone.
		df.setTimeZone(timeZone);
		return df.format(new Date());
	}
}
