/*
 * Turns a count of seconds into a short localized duration text built from resource strings for
 * hours and minutes.
 */
package com.dalnebex.callteacher.utils;

import android.content.Context;

import com.dalnebex.callteacher.mobile.R;

public class TimeUtils {
	
	public static String parseS2M(long seconds,Context context){
		String result = "";
		// Below 60 seconds a fixed string is used; above it, leftover seconds are dropped, so 3725
		// gives 1 hour and 2 minutes.
		if(seconds < 60){
			result = context.getString(R.string.string_less_minute);
		}else{
			long hours = seconds / 3600;
			long minutes = 0;
			StringBuffer builder = new StringBuffer();
			if(hours > 0){
				builder.append(hours).append(context.getString(R.string.string_hour));
				seconds = seconds % 3600;
			}
			minutes = seconds / 60;
			if(minutes > 0){
				builder.append(minutes).append(context.getString(R.string.string_minute));
			}else{
				// A zero minute part still appends 1 minute, so 3600 gives 1 hour and 1 minute.
				builder.append(1).append(context.getString(R.string.string_minute));
			}
			result = builder.toString();
		}
		return result;
	}

}
