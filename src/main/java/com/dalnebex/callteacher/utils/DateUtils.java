/*
 * Converts between date strings, java.util.Date and epoch milliseconds, mostly through one shared
 * yyyy-MM-dd formatter, and turns a start time plus a duration into a coarse Chinese description
 * of the time left.
 */
package com.dalnebex.callteacher.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	private static SimpleDateFormat DATEYYMMDD = new SimpleDateFormat(
			"yyyy-MM-dd");

	public static long parseSToL(String date) throws ParseException {
		return parseSToD(date).getTime();
	}

	public static String parseLToS(long date, String format) {
		SimpleDateFormat timeF = new SimpleDateFormat(format);
		return timeF.format(new Date(date));
	}

	public static long parseSToL(String date, String format)
			throws ParseException {
		SimpleDateFormat timeF = new SimpleDateFormat(format);
		return timeF.parse(date).getTime();
	}

	public static Date parseSToD(String date) throws ParseException {
		return DATEYYMMDD.parse(date);
	}

	public static String parseLToS(long date) {
		return DATEYYMMDD.format(new Date(date));
	}

	public static String format(String date) throws ParseException {
		return DATEYYMMDD.format(parseSToD(date));
	}

	/**
	 * The expiry string is parsed to midnight at the start of that day in the default time zone,
	 * so an item counts as expired throughout its stated last day.
	 */
	public static boolean isExpired(String expiredTime) throws ParseException {
		return System.currentTimeMillis() > parseSToL(expiredTime);
	}

	/**
	 * 根据起始时间和限时长度，计算剩余时间的描述文字
	 */
	public static String calculateLimitTime(long time, long limitT) {
		String text = null;
		Long t;
		long limitTime = System.currentTimeMillis() - time;
		// A start time in the future, or a limit of -1, falls through to the cannot-compute text.
		if (limitTime >= 0 && limitT != -1) {
			limitTime = limitT - limitTime;
			if (limitTime < 0) {
				text = "已经超时";
			} else {
				t = limitTime / (1000 * 3600 * 24);
				if (t >= 1) {
					if (t > 30) {
						text = "很久";
					} else {
						// t + 1 is added as a number before the text is appended, and the count
						// rounds up: 36 hours left gives t = 1 and the text 2天内.
						text = t + 1 + "天内";
					}
				} else {
					t = limitTime / (1000 * 3600);
					if (t >= 1) {
						text = t + 1 + "小时内";
					} else {
						t = limitTime / (1000 * 60);
						if (t >= 1) {
							text = t + 1 + "分钟内";
						} else {
							t = limitTime / (1000);
							if (t >= 5) {
								text = t + 1 + "秒内";
							} else {
								text = "5秒内";
							}
						}

					}
				}
			}
		} else {
			text = "无法计算出时间";
		}
		return text;
	}

}
