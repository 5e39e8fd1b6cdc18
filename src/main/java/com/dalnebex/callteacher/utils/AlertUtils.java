package com.dalnebex.callteacher.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages to the user. Call on the main thread.
 */
public class AlertUtils {

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
