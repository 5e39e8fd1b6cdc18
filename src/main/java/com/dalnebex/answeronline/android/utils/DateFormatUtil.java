/*
 * Turns epoch timestamps into Chinese date text with a weekday suffix, and compares or reformats
 * Chinese-style date strings, using the device's default time zone and locale for each format.
 */
package com.dalnebex.answeronline.android.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFormatUtil {
	/**
	 * The weekday name is written to this shared static before it is returned.
	 */
	private static String day;
	
	public  static String TimeStampDate(String IntTime) {
		
		// Expects milliseconds since the epoch as text; non-numeric input throws
		// NumberFormatException.
		Long timestamp = (Long)Long.parseLong(IntTime);
		String date = new java.text.SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(new java.util.Date(timestamp));
		return date+" "+dayForWeek(timestamp);
	}
	public static String TimeStamp1000Date(String IntTime) {
		// Seconds are scaled by 1000 in long arithmetic, so 1500 becomes 1500000 ms.
		Long timestamp = (Long)Long.parseLong(IntTime)*1000;
		String date = new java.text.SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(new java.util.Date(timestamp));
		return date+" "+dayForWeek(timestamp);
	}
	 private static String dayForWeek(Long pTime) {
		  final Calendar c = Calendar.getInstance();
		  c.setTime(new Date(pTime));
		  int  dayForWeek = 0;
         // Calendar numbers Sunday 1 to Saturday 7; this shifts to Monday 1 through Sunday 7, and
         // Sunday's 7 falls to the default case.
         if (c.get(Calendar.DAY_OF_WEEK) == 1) {
        	 dayForWeek = 7;
		} else {
			dayForWeek =c.get(Calendar.DAY_OF_WEEK) - 1;
		}
		  switch (dayForWeek) {
			case 1:
	              
	              day="星期一";
	              
	              break;
	          case 2:
	              day="星期二";
	              break;
	          case 3:
	              day="星期三";
	              break;
	          case 4:
	              day="星期四";
	              break;
	          case 5:
	              day="星期五";
	              break;
	          case 6:
	              day="星期六";
	              break;
	          default:
	              day="星期日";
	              break;
		  }
		  return day;
		 }
	public static boolean dateCompare(String startDate, String endDate) {
		DateFormat df = new SimpleDateFormat("yyyy年MM月dd日");
		   Calendar c1 = Calendar.getInstance();
		   Calendar c2 = Calendar.getInstance();
		   try {   
		         c1.setTime(df.parse(startDate));
		         c2.setTime(df.parse(endDate));
		     } catch (ParseException e) {
		       e.printStackTrace();
		       return false;
		    }
		     // Calendar.compareTo gives 1 only when the start is later, so equal days return true.
		     return c1.compareTo(c2)==1?false:true;
		}
	public static String dateFormat(String date) throws ParseException {
		DateFormat df = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
	    DateFormat ndf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		  // Input must match the pattern with seconds, or a ParseException reaches the caller.
		  return ndf.format(df.parse(date));
	}
}
