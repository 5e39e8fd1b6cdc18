/*
 * Base touch handler whose three callbacks do nothing; onTouchUp returns null unless a subclass
 * overrides it.
 */
package com.calvovel.im.common.draw.util;

import android.view.MotionEvent;

import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.Shape;

import java.util.List;

public abstract class Tool {

	public void onTouchDown(DrawBoard drawArea, MotionEvent e) {
	}

	public void onTouchMove(DrawBoard drawArea, MotionEvent e) {
	}

	public List<Shape> onTouchUp(DrawBoard drawArea, MotionEvent e) {
		return null;
	}
}
