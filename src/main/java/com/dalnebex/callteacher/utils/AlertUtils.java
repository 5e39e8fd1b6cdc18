package com.dalnebex.callteacher.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * Short messages to the user, and the one progress dialog shown while a request runs. Call on
 * the main thread.
 */
public class AlertUtils {

	private static ProgressDialog progressDialog;

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showProgressDialog(Context context) {
		closeProgessDialog();
		progressDialog = ProgressDialog.show(context, null, null, true, false);
	}

	public static void closeProgessDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
