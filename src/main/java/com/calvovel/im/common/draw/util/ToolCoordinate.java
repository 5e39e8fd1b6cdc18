/*
 * Adds a coordinate shape where the finger goes down and, while dragging, moves handle 3 of the
 * newest shape to the finger. A screen position is mapped by adding the origin offset, then
 * dividing by rate and the axis scale.
 */
package com.calvovel.im.common.draw.util;

import android.graphics.Point;
import android.view.MotionEvent;

import com.calvovel.im.common.draw.Coordinate;
import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.draw.Shape;

public class ToolCoordinate extends ToolObject {
	@Override
	public void onTouchDown(DrawBoard drawArea, MotionEvent e) {
		MySet.isMoving = true;
		addNewObject(drawArea, new Coordinate((int) ((e.getX() + MySet.originPoint.x) / MySet.rate / MySet.widthScale),
				(int) ((e.getY() + MySet.originPoint.y) / MySet.rate / MySet.heightScale)));
	}

	@Override
	public void onTouchMove(DrawBoard drawArea, MotionEvent e) {
		MySet.isMoving = true;
		// Same mapping as in onTouchDown; the point goes to the shape at index 0, the one
		// addNewObject inserted.
		Point point = new Point((int) ((e.getX() + MySet.originPoint.x) / MySet.rate / MySet.widthScale),
				(int) ((e.getY() + MySet.originPoint.y) / MySet.rate / MySet.heightScale));
		((Shape) drawArea.graphicsList.getDrawList().get(0)).moveHandleTo(point, 3);
		drawArea.invalidate();
	}
}
