/*
 * Draws a triangle by dragging. Touch-down registers a Triangle whose first corner is the finger
 * and whose other two corners start 40 screen pixels to its right. Each move drags handle 2 of the
 * shape at index 0 of the draw list to the finger, then repaints the whole board.
 */
package com.calvovel.im.common.draw.util;

import android.graphics.Point;
import android.view.MotionEvent;

import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.draw.Shape;
import com.calvovel.im.common.draw.Triangle;

public class ToolTriangle extends ToolObject 
{
	public ToolTriangle()
	{}

	public void onTouchDown(DrawBoard drawArea, MotionEvent event)
	{
		MySet.isMoving=true;
		addNewObject(drawArea,new Triangle((int)((event.getX()+MySet.originPoint.x)/MySet.rate/MySet.widthScale),
								   (int)((event.getY()+MySet.originPoint.y)/MySet.rate/MySet.heightScale),
								   (int)(((event.getX()+MySet.originPoint.x)/MySet.rate/MySet.widthScale)+40/MySet.rate/MySet.widthScale),
								   (int)((event.getY()+MySet.originPoint.y)/MySet.rate/MySet.heightScale),
								   (int)(((event.getX()+MySet.originPoint.x)/MySet.rate/MySet.widthScale)+40/MySet.rate/MySet.widthScale),
								   (int)((event.getY()+MySet.originPoint.y)/MySet.rate/MySet.heightScale)));
	}

	public void onTouchMove(DrawBoard drawArea, MotionEvent event)
	{
		MySet.isMoving=true;
	   	// Uses the same screen-to-board mapping as touch-down, and relies on the draw list having
	   	// a shape at index 0.
	   	Point point = new Point((int)((event.getX()+MySet.originPoint.x)/MySet.rate/MySet.widthScale),
				(int)((event.getY()+MySet.originPoint.y)/MySet.rate/MySet.heightScale));
				((Shape) drawArea.graphicsList.getDrawList().get(0)).moveHandleTo(point, 2);
				drawArea.invalidate();
	}
}
