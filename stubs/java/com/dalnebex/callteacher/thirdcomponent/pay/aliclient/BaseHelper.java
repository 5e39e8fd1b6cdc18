/*
 * A stand-in for the Alipay client's BaseHelper: the log, dialog and progress helpers that
 * AliClient calls, done with the platform's Log, AlertDialog and ProgressDialog.
 */
package com.dalnebex.callteacher.thirdcomponent.pay.aliclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class BaseHelper {

	public static void log(String tag, String info) {
		Log.d(tag, info);
	}

	public static void showDialog(Activity context, String title, String message, int icon) {
		new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}

	public static ProgressDialog showProgress(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		return ProgressDialog.show(context, title, message, indeterminate, cancelable, cancelListener);
	}
}
