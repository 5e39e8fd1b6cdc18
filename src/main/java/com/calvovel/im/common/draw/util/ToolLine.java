/*
 * Starts a line at the touch point whose end lies rate times the scale further along each axis,
 * then drags handle 2 of the newest shape to follow the finger.
 */
package com.calvovel.im.common.draw.util;

import android.graphics.Point;
import android.view.MotionEvent;

import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.Line;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.draw.Shape;

/**
 * 直线工具
 */
public class ToolLine extends ToolObject {
	@Override
	public void onTouchDown(DrawBoard drawArea, MotionEvent event) {
		MySet.isMoving = true;
		// Example: rate 2, widthScale 1.5, touch x 150, origin 0: the start x is (int)(150/2/1.5)
		// = 50 and the end x is (int)(50 + 3) = 53.
		addNewObject(drawArea, new Line((int) ((event.getX() + MySet.originPoint.x) / MySet.rate / MySet.widthScale),
				(int) ((event.getY() + MySet.originPoint.y) / MySet.rate / MySet.heightScale),
				(int) ((event.getX() + MySet.originPoint.x) / MySet.rate / MySet.widthScale + MySet.rate * 1
						* MySet.widthScale),
				(int) ((event.getY() + MySet.originPoint.y) / MySet.rate / MySet.heightScale + MySet.rate * 1
						* MySet.heightScale)));
	}

	@Override
	public void onTouchMove(DrawBoard drawArea, MotionEvent e) {
		// Calls Tool's handler, which does nothing.
		super.onTouchMove(drawArea, e);
		MySet.isMoving = true;
		Point point = new Point((int) ((e.getX() + MySet.originPoint.x) / MySet.rate / MySet.widthScale),
				(int) ((e.getY() + MySet.originPoint.y) / MySet.rate / MySet.heightScale));
		((Shape) drawArea.graphicsList.getDrawList().get(0)).moveHandleTo(point, 2);
		drawArea.invalidate();
	}
}
