/*
 * A Dialog that, when dismissed, also calls ScreenManager's popAllActivity after the normal
 * dismiss; every constructor only forwards to Dialog.
 */
package com.dalnebex.answeronline.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class NetDialog extends Dialog {

	protected NetDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public NetDialog(Context context) {
		super(context);
	}

	public NetDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		ScreenManager.getScreenManager().popAllActivity();
	}

}
