/*
 * Returns the screen size as "WxH": each pixel dimension is divided by MySet.rate and the matching
 * MySet scale, then rounded with +0.5. For example, 1280 px with rate 2 and scale 1 gives 640.
 */
package com.dalnebex.answeronline.android.utils;

import android.app.Activity;

import com.calvovel.im.common.draw.MySet;

public class ScreenUtils {

	static final String TAG = "ScreenUtils";

	public static final String getScreenDpResolution(Activity activity) {
		float density = activity.getResources().getDisplayMetrics().density;
		int widthPx = activity.getResources().getDisplayMetrics().widthPixels;
		int heightPx = activity.getResources().getDisplayMetrics().heightPixels;
		int width = (int) (widthPx / density);
		int height = (int) ((heightPx / density));

		int dpi_width = (int) (widthPx / MySet.rate / MySet.widthScale+0.5);
		int dpi_height = (int) ((heightPx / MySet.rate / MySet.heightScale)+0.5);
		return dpi_width + "x" + dpi_height;

	}
}
