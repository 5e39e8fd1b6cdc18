/*
 * Erases by marking shapes invalid as the finger passes over them, and returns the erased shapes
 * when the finger lifts. onTouchDown starts a fresh list, onTouchMove fills it and onTouchUp
 * returns it, after logging each shape's modified flag.
 */
package com.calvovel.im.common.draw.util;

import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;

import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.draw.Shape;

import java.util.ArrayList;
import java.util.List;

/*************功能：橡皮擦*************/
public class ToolEraser extends ToolObject {
	private Shape shape;
	private List<Shape> shapes;

	@Override
	public List<Shape> onTouchUp(DrawBoard drawArea, MotionEvent e) {
		MySet.isMoving = true;
		drawArea.invalidate();

		if (shapes != null && shapes.size() > 0) {
			for (int i = 0; i < shapes.size(); i++) {
				Shape shape = shapes.get(i);
				Log.e("====tool eraser====>", "" + shape.isModified());
			}

		}
		return shapes;
	}

	@Override
	public void onTouchDown(DrawBoard drawArea, MotionEvent e) {
		shape = null;
		shapes = new ArrayList<Shape>();
		}

	@Override
	public void onTouchMove(DrawBoard drawArea, MotionEvent e) {
		MySet.isMoving = true;
		Point point = new Point(
				(int) ((MySet.originPoint.x + e.getX())
						/ MySet.rate / MySet.widthScale),
				(int) ((MySet.originPoint.y + e.getY())
						/ MySet.rate / MySet.heightScale));
		// A hit on the body (0) or on a handle both count. The shape is made invalid at once, so
		// the isValid check skips it on later moves and it is added only once per gesture; its
		// list index is stored for the caller.
		for (int i = 0; i < drawArea.graphicsList.getDrawList().size(); i++) {
			if (drawArea.graphicsList.getDrawList().get(i).isValid()) {
				int hitNumber = drawArea.graphicsList.getDrawList().get(i)
						.hitTest(point);
				if (hitNumber >= 0) {
					shape = drawArea.graphicsList.getDrawList().get(i);
					if (shape != null) {
						shape.setShapeIndex(i);
						shape.setModified(true);
						shape.setValid(false);
						shapes.add(shape);
					}
				}
			}
		}
	}
}
