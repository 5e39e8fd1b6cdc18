/*
 * Dialog subclass whose constructors pass their arguments straight to Dialog and whose dismiss
 * only calls Dialog's dismiss, so it behaves exactly as a Dialog.
 */
package com.dalnebex.answeronline.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 最后一次答疑评价显示页.
 */
public class LastExcDialog extends Dialog{
	
	protected LastExcDialog(Context context, boolean cancelAble,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelAble, cancelListener);
	}

	public LastExcDialog(Context context) {
		super(context);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
	
}
