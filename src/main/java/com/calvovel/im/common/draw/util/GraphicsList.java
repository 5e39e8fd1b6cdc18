/*
 * Keeps the drawing's shapes in one Vector, where add puts the newest at index 0, and offers
 * painting, selection, reordering and removal over that list. Tools read the newest shape back
 * from index 0 and set the public selected and valid flags. Shapes marked invalid stay in the
 * list, but draw and moveTo skip them.
 */
package com.calvovel.im.common.draw.util;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

import com.calvovel.im.common.draw.Shape;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GraphicsList implements Serializable {
	private static final long serialVersionUID = 1L;
	public Vector<Shape> drawList = new Vector<Shape>();// 绘图图形列表

	public Vector<Shape> getDrawList() {
		
		return drawList;
	}

	public void setDrawList(Vector<Shape> drawList) {
		this.drawList = drawList;
	}

	public void draw(Canvas canvas) {
		int n = drawList.size();
		// Goes from the end down to index 0, so older shapes are painted first and the newest
		// lands on top; each selection tracker is drawn right after its own shape.
		for (int i = n - 1; i >= 0; i--) {
			Shape o = drawList.get(i);
			if(o.valid){
				o.draw(canvas);
				if (o.selected)
					o.drawTracker(canvas);
			}
		}
	}

	public void drawLast(Canvas canvas) {
		int n = drawList.size();
		if (n > 0) {
			// Index 0 is the newest shape, so only that one is painted.
			Shape o = drawList.get(0);
			if(o.valid){
				o.draw(canvas);
				if (o.selected)
					o.drawTracker(canvas);
			}
		}
	}
	public boolean Clear() {
		if(drawList.size()>0){
			drawList.clear();
			return true;
		}
		return false;
	}

	public void add(Shape obj) {
		// Inserting at the front keeps the newest shape at index 0, which drawLast,
		// deleteLastAddedObject and the tools' get(0) calls depend on.
		drawList.add(0, obj);
	}

	public void insert(int index, Shape obj) {
		drawList.add(index, obj);
	}

	public void set(int index, Shape obj) {
		// An index out of range is ignored rather than throwing.
		if (index >= 0 && index < drawList.size())
			drawList.set(index, obj);
	}

	/**
	 * Matches by id and puts the replacement at the old index. Nothing changes when no id matches.
	 */
	public void replace(Shape obj) {
		for(int i = 0;i< drawList.size();i++){
			Shape shape = drawList.get(i);
			if(obj.getId().equals(shape.getId())){
				drawList.set(i, obj);
				break;
			}
		}
	}
	public void setInvalid(Shape obj) {
		for(int i = 0;i< drawList.size();i++){
			Shape shape = drawList.get(i);
			if(obj.getId().equals(shape.getId())){
				// Only the first shape with a matching id is marked; it stays in the list and is
				// then skipped by draw and moveTo.
				shape.setValid(false);
				break;
			}
		}
	}

	public void removeAt(int index) {
		drawList.remove(index);
	}

	public void deleteLastAddedObject() {
		if (drawList.size() > 0)
			drawList.remove(0);
	}

	// 使用矩形来选择图形
	public void selectInRectangle(RectF rectangle) {
		unselectAll();
		for (Shape o : drawList) {
			if (o.intersectsWith(rectangle))
				o.selected = true;
		}
	}

	// 取消所有图形的选择
	public void unselectAll() {
		for (Shape o : drawList)
			o.selected = false;
	}

	// 选择所有图形
	public void selectAll() {
		for (Shape o : drawList)
			o.selected = true;
	}

	// 删除选择的图形
	public boolean deleteSelection() {
		boolean result = false;
		// Runs backwards so that a removal never shifts an index not yet visited.
		for (int i = drawList.size() - 1; i >= 0; i--) {
			if (drawList.get(i).selected) {
				drawList.remove(i);
				result = true;
			}
		}
		return result;
	}

	// 移动所选择的图形至前
	public boolean moveSelectionToFront() {
		List<Shape> tempList = new ArrayList<Shape>();
		// Example: [A,B,C,D] with B and D selected gives tempList [D,B]; inserting each at 0
		// yields [B,D,A,C], which keeps their relative order.
		for (int i = drawList.size() - 1; i >= 0; i--) {
			if (drawList.get(i).selected) {
				tempList.add(drawList.get(i));
				drawList.remove(i);
			}
		}
		for (int i = 0; i < tempList.size(); i++) {
			drawList.add(0, tempList.get(i));
		}
		return tempList.size() > 0;
	}

	// 移动所选择的图形至后
	public boolean moveSelectionToBack() {
		List<Shape> tempList = new ArrayList<Shape>();
		for (int i = drawList.size() - 1; i >= 0; i--) {
			if (drawList.get(i).selected) {
				tempList.add(drawList.get(i));
				drawList.remove(i);
			}
		}
		// Adding from the end of tempList keeps their order: tempList [D,B] taken from [A,B,C,D]
		// yields [A,C,B,D].
		for (int i = tempList.size() - 1; i >= 0; i--) {
			drawList.add(tempList.get(i));
		}
		return tempList.size() > 0;
	}

	public void moveTo(Point point) {
		int n = drawList.size();
		for (int i = n - 1; i >= 0; i--) {
			Shape o = drawList.get(i);
			if(o.isValid())
				o.moveTo(point);
		}
	}
	
	/**
	 *  判断图形集合中是否有有效的图形
	 * @param drawList 要检查的图形集合
	 */
	public boolean isHasShape(List<Shape> drawList) {
		// Checks the list passed in, not this object's field; a null or empty list gives false.
		if (drawList != null && drawList.size() > 0) {
			for (int i = 0; i < drawList.size(); i++) {
				Shape shape = drawList.get(i);
				if (shape.valid) {
					return true;
				}
			}
		}
		return false;
	}
}
