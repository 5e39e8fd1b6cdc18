/*
 * Formats the current local time as HHmmssSSS, e.g. 14:03:07.042 gives "140307042"; the date is
 * absent, so values repeat daily.
 */
package com.calvovel.im.common.draw.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
	public static String getCurrentTime(){
		Date Cdate = new Date();
		DateFormat format =  new SimpleDateFormat("HHmmssSSS"); 
		format.setLenient(false);
		String currentTime = format.format(Cdate);
	    return currentTime;
	}
}
