/*
 * Wraps a target view in a new FrameLayout with a badge text view on top of it, and places the
 * badge in a corner or the centre each time show() runs.
 */
package com.dalnebex.callteacher.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small badge drawn over a corner of a target view. The target is wrapped in a FrameLayout that
 * takes its place in its parent; the badge stays hidden until show().
 */
public class MessageRemindView extends TextView {

	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;

	private int badgePosition = POSITION_TOP_RIGHT;

	public MessageRemindView(Context context, View target) {
		super(context);
		setGravity(Gravity.CENTER);
		setVisibility(View.GONE);
		ViewParent parent = target.getParent();
		// Without a ViewGroup parent nothing is wrapped and the badge is attached nowhere, so
		// show() then only changes its own visibility.
		if (parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) parent;
			int index = group.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			// The target must leave its parent first, since a view may belong to only one parent
			// at a time.
			group.removeView(target);
			FrameLayout container = new FrameLayout(context);
			// The container takes the target's old index and layout params, so the layout around
			// it does not change.
			group.addView(container, index, lp);
			container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// Added after the target, so it is drawn on top of it.
			container.addView(this);
		}
	}

	public void setBadgePosition(int position) {
		badgePosition = position;
	}

	public void show() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The position is read on each show(), so setBadgePosition takes effect on the next call;
		// unknown values fall back to top right.
		switch (badgePosition) {
		case POSITION_TOP_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			break;
		case POSITION_BOTTOM_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			break;
		case POSITION_BOTTOM_RIGHT:
			lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			break;
		case POSITION_CENTER:
			lp.gravity = Gravity.CENTER;
			break;
		default:
			lp.gravity = Gravity.RIGHT | Gravity.TOP;
			break;
		}
		setLayoutParams(lp);
		setVisibility(View.VISIBLE);
	}
}
