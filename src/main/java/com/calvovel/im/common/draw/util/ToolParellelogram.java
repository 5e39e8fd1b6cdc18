/*
 * Adds a parallelogram at the touch point, with a second corner offset by 20 divided by rate and
 * scale on each axis and a fixed 60. Dragging then moves handle 3 of the newest shape.
 */
package com.calvovel.im.common.draw.util;

import android.graphics.Point;
import android.view.MotionEvent;

import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.draw.Parallelogram;
import com.calvovel.im.common.draw.Shape;

/**
 * 平行四边形工具
 */

public class ToolParellelogram extends ToolObject {
	@Override
	public void onTouchDown(DrawBoard drawArea, MotionEvent e) {
		MySet.isMoving = true;
		// Each offset is truncated on its own: with rate 3 and scale 1, 20/3 becomes 6, so a touch
		// mapped to x 40 gives a second x of 46.
		addNewObject(drawArea, new Parallelogram((int) ((e.getX() + MySet.originPoint.x) / MySet.rate / MySet.widthScale),
				(int) ((e.getY() + MySet.originPoint.y) / MySet.rate / MySet.heightScale), (int) ((e.getX()
						+ MySet.originPoint.x) / MySet.rate / MySet.widthScale) + (int) (20 / MySet.rate / MySet.widthScale), (int) ((e.getY()
								+ MySet.originPoint.y) / MySet.rate / MySet.heightScale) + (int) (20 / MySet.rate / MySet.heightScale),	 60));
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
