/*
 * Shared base for tools that create shapes. addNewObject clears the selection and puts the new
 * shape at index 0, and onTouchUp reports that front shape.
 */
package com.calvovel.im.common.draw.util;

import android.view.MotionEvent;

import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.draw.Shape;

import java.util.ArrayList;
import java.util.List;

public abstract class ToolObject extends Tool {

	@Override
	public List<Shape> onTouchUp(DrawBoard drawArea, MotionEvent e) {
		super.onTouchUp(drawArea, e);
		MySet.isMoving = true;
		drawArea.invalidate();
		// Stays null when the list is empty; otherwise it holds only index 0, the shape added
		// last.
		List<Shape> shapes = null;
		if (drawArea.graphicsList.getDrawList() != null
				&& drawArea.graphicsList.getDrawList().size() > 0) {
			shapes = new ArrayList<Shape>();
			shapes.add(drawArea.graphicsList.getDrawList().get(0));
		}
		return shapes;
	}

	// 向图形列表添加新的图形对象
	protected void addNewObject(DrawBoard drawArea, Shape o) {
		drawArea.graphicsList.unselectAll();
		o.selected = false;
		drawArea.graphicsList.add(o);
		drawArea.invalidate();
	}
}
