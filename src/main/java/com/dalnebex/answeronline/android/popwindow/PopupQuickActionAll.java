package com.dalnebex.answeronline.android.popwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A popup of the given layout, shown under its anchor. vv is the layout's root, for the caller to
 * fill in.
 */
public class PopupQuickActionAll extends PopupWindows {

	public static View vv;

	public PopupQuickActionAll(Context context, int animStyle, int layoutId) {
		super(context);
		mWindow.setAnimationStyle(animStyle);
		vv = LayoutInflater.from(context).inflate(layoutId, null);
		setContentView(vv);
	}

	public void show(View anchor) {
		preShow();
		mWindow.showAsDropDown(anchor);
	}
}
