/*
 * Starts an Alipay payment for an order: when the client package is present it hands the form and
 * sign to AliClient, and otherwise asks the user to confirm opening that package's store page.
 */
package com.dalnebex.callteacher.thirdcomponent.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dalnebex.callteacher.datastructure.OrderForm;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.pay.aliclient.AliClient;
import com.dalnebex.callteacher.utils.AlertUtils;

/**
 * Payment through the Alipay client app. Without the app installed, the user is offered its
 * install; the caller gets request code 153 back and checks again.
 */
public class AliPay {

	public static final String CLIENT_PACKAGE = "com.alipay.android.app";
	public static final int REQUEST_INSTALL = 153;

	public static void clientPay(final Activity activity, OrderForm form, String sign) {
		if (isInstalled(activity)) {
			new AliClient(activity).pay(form, sign);
			// Returns so the install dialog is not shown when the client is present.
			return;
		}
		new AlertDialog.Builder(activity).setTitle(R.string.confirm_install_hint).setMessage(R.string.confirm_install)
				.setPositiveButton(R.string.string_confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Started for a result so the activity's onActivityResult sees
							// REQUEST_INSTALL when the store page closes.
							activity.startActivityForResult(
									new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + CLIENT_PACKAGE)),
									REQUEST_INSTALL);
						} catch (ActivityNotFoundException e) {
							// Reached when no app on the device handles the market: link; the user
							// then only gets a toast.
							AlertUtils.showToast(activity, activity.getString(R.string.remote_call_failed));
						}
					}
				}).setNegativeButton(R.string.string_cancel, null).show();
	}

	private static boolean isInstalled(Activity activity) {
		// getPackageInfo throws NameNotFoundException for a package that is not installed, which
		// becomes false.
		try {
			activity.getPackageManager().getPackageInfo(CLIENT_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
