/*
 * Selects, moves and resizes existing shapes. onTouchDown picks a mode by hit-testing the touch
 * point: a positive result grabs a handle for resizing, zero grabs a shape body for moving, and a
 * miss clears the selection. onTouchMove applies the drag in that mode. onTouchUp normalizes any
 * resized shape and returns the last shape touched.
 */
package com.calvovel.im.common.draw.util;

import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;

import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.draw.Shape;

import java.util.ArrayList;
import java.util.List;

/**
 * 指针工具 对图形对象执行移动、改变大小或者设为选择状态
 */
public class ToolPointer extends Tool {
	private Handler handler;

	private enum SelectionMode {

		None, NetSelection, Move, Size
	}

	/**
	 * The last touch in drawing coordinates. onTouchMove takes its differences from this point, so
	 * each move applies only the step since the previous event.
	 */
	private Point lastPoint = new Point(0, 0);
	private Shape resizedObject;
	private int resizedObjectHandle;
	private SelectionMode selectMode = SelectionMode.None;
	private Point startPoint = new Point(0, 0);
	private Shape lastObject;
	boolean wasMove = true;

	@Override
	public void onTouchDown(DrawBoard drawArea, MotionEvent e) {
		MySet.isMoving = true;
		wasMove = false;
		Shape obj = null;
		lastObject = null;
		selectMode = SelectionMode.None;
		Point point = new Point((int) ((MySet.originPoint.x + e.getX()) / MySet.rate / MySet.widthScale),
				(int) ((MySet.originPoint.y + e.getY()) / MySet.rate / MySet.heightScale));
		System.out.println("point.x:" + point.x + ",point.y:" + point.y + "originPoint:>>>>>" + MySet.originPoint.x + ","
				+ MySet.originPoint.y);
		// A positive hitTest means a handle was hit. The first such shape enters Size mode and
		// becomes the only selection.
		for (Shape o : drawArea.graphicsList.getDrawList()) {
			int handleNumber = o.hitTest(point);
			if (handleNumber > 0) {
				selectMode = SelectionMode.Size;
				resizedObject = o;
				resizedObjectHandle = handleNumber;
				drawArea.graphicsList.unselectAll();
				o.selected = true;
				break;
			}

		}
		if (selectMode == SelectionMode.None) {
			// 只取第一个被点中的图形，若其已失效则不选择
			for (int i = 0, n = drawArea.graphicsList.getDrawList().size(); i < n; i++) {
				if (drawArea.graphicsList.getDrawList().get(i).hitTest(point) == 0) {
					obj = drawArea.graphicsList.getDrawList().get(i);
					if (obj.valid) {
						obj.setShapeIndex(i);
					} else {
						obj = null;
					}
					break;
				}
				
			}
			if (obj != null) {
				selectMode = SelectionMode.Move;
				// A shape that is already selected keeps the rest of the selection, so dragging
				// one of several selected shapes moves them all.
				if (obj.selected == false)
					drawArea.graphicsList.unselectAll();
				// Flagged as modified as soon as it is grabbed, even if the finger never moves.
				obj.modified =true;
				obj.selected = true;
				lastObject = obj;

			}
		}
		if (selectMode == SelectionMode.None) {
			// A touch that hits nothing clears the selection.
			drawArea.graphicsList.unselectAll();
			selectMode = SelectionMode.NetSelection;
		}
		this.lastPoint.x = (int) ((MySet.originPoint.x + e.getX()) / MySet.rate / MySet.widthScale);
		this.lastPoint.y = (int) ((MySet.originPoint.y + e.getY()) / MySet.rate / MySet.heightScale);
		this.startPoint.x = (int) ((MySet.originPoint.x + e.getX()) / MySet.rate / MySet.widthScale);
		this.startPoint.y = (int) ((MySet.originPoint.y + e.getY()) / MySet.rate / MySet.heightScale);
		drawArea.invalidate();

	}

	@Override
	public void onTouchMove(DrawBoard drawArea, MotionEvent e) {
		MySet.isMoving = true;
		Point point = new Point((int) ((MySet.originPoint.x + e.getX()) / MySet.rate / MySet.widthScale),
				(int) ((MySet.originPoint.y + e.getY()) / MySet.rate / MySet.heightScale));
		wasMove = true;
		// The deltas must be taken before lastPoint is updated below. Example: lastPoint.x 40 and
		// a new mapped x of 43 give dx 3.
		int dx = (int) ((MySet.originPoint.x + e.getX()) / MySet.rate / MySet.widthScale - this.lastPoint.x);
		int dy = (int) ((MySet.originPoint.y + e.getY()) / MySet.rate / MySet.heightScale - this.lastPoint.y);
		lastPoint.x = (int) ((MySet.originPoint.x + e.getX()) / MySet.rate / MySet.widthScale);
		lastPoint.y = (int) ((MySet.originPoint.y + e.getY()) / MySet.rate / MySet.heightScale);

		if (selectMode == SelectionMode.Size && resizedObject != null) {
			resizedObject.moveHandleTo(point, resizedObjectHandle);			
			lastObject = resizedObject;
			drawArea.invalidate();
		}
		if (selectMode == SelectionMode.Move) {
			for (Shape o : drawArea.graphicsList.getDrawList()) {
				if (o.selected) {

					// Here the Point carries the step dx, dy, not an absolute position.
					o.moveTo(new Point(dx, dy));
					lastObject = o;

				}
			}
			drawArea.invalidate();
			return;
		}
	}

	@Override
	public List<Shape> onTouchUp(DrawBoard drawArea, MotionEvent e) {
		super.onTouchUp(drawArea, e);
		// normalize runs once per resize, and resizedObject is cleared so the next gesture starts
		// without a grabbed handle.
		if (resizedObject != null) {
			resizedObject.normalize();
			resizedObject = null;
		}
		// Never null: it holds lastObject when a shape was grabbed or resized, and is empty
		// otherwise.
		List<Shape> shapes = new ArrayList<Shape>();
		if (lastObject != null) {
			shapes.add(lastObject);
		}
		
		drawArea.invalidate();

		return shapes;
	}
}
