/*
 * Adds a ladder at the touch point, with a second corner offset by 20 divided by rate and scale on
 * each axis and a fixed 60 passed unchanged. Dragging then moves handle 3 of the newest shape.
 */
package com.calvovel.im.common.draw.util;

import android.graphics.Point;
import android.view.MotionEvent;

import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.Ladder;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.draw.Shape;

/**
 * 梯形工具
 */

public class ToolLadder extends ToolObject {
	@Override
	public void onTouchDown(DrawBoard drawArea, MotionEvent e) {
		MySet.isMoving = true;
		// Example: touch x 100, origin 0, rate 2, widthScale 1 gives a first x of 50 and a second
		// x of (int)(50 + 10) = 60.
		addNewObject(drawArea, new Ladder((int) ((e.getX() + MySet.originPoint.x) / MySet.rate / MySet.widthScale),
				(int) ((e.getY() + MySet.originPoint.y) / MySet.rate / MySet.heightScale), (int) ((e.getX()
						+ MySet.originPoint.x) / MySet.rate / MySet.widthScale + (int) (20 / MySet.rate / MySet.widthScale)), (int) ((e.getY()
								+ MySet.originPoint.y) / MySet.rate / MySet.heightScale + (20 / MySet.rate / MySet.heightScale)),	 60));
	}

	@Override
	public void onTouchMove(DrawBoard drawArea, MotionEvent e) {
		MySet.isMoving = true;
		Point point = new Point((int) ((e.getX() + MySet.originPoint.x) / MySet.rate / MySet.widthScale),
				(int) ((e.getY() + MySet.originPoint.y) / MySet.rate / MySet.heightScale));
		((Shape) drawArea.graphicsList.getDrawList().get(0)).moveHandleTo(point, 3);
		drawArea.invalidate();
	}
}
