/*
 * Builds a freehand scrawl from a touch gesture. Down creates a Scrawl at the finger and registers
 * it, move adds an anchor whenever the board point changes and repaints only around the stroke,
 * and up ends the gesture and returns the first shape of the draw list. Screen points map to board
 * points by adding MySet.originPoint, then dividing by MySet.rate and the width or height scale.
 */
package com.calvovel.im.common.draw.util;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.draw.Scrawl;
import com.calvovel.im.common.draw.Shape;

import java.util.ArrayList;
import java.util.List;

public class ToolScrawl extends ToolObject 
{
	/**
	 * The stroke being drawn; it is null outside a gesture, so moves that arrive without a
	 * preceding down are ignored.
	 */
	private Scrawl newPolygon;

	private int lastX,lastY; //上一个锚点位置
	
	private int currentTouchX , currentTouchY; // 当前屏幕真实触摸点
	
	private int lastTouchX , lastTouchY;

    private float minDistance = 0.3f;//每个锚点的距离
    
    private Rect areaToRefresh = null;
    
    final private int border =60;
	
	public ToolScrawl()
	{}

	public List<Shape> onTouchUp(DrawBoard drawArea, MotionEvent event)
	{
		MySet.isMoving = false;
		
		newPolygon = null;
		
		List<Shape> shapes = new ArrayList<Shape>();
		if(drawArea.graphicsList.getDrawList().size()>0){
			shapes.add((Shape)drawArea.graphicsList.getDrawList().get(0));
		}
		return shapes;
	}

	public void onTouchDown(DrawBoard drawArea, MotionEvent event)
	{
		MySet.isMoving=true;
		
		// Board point = (screen + origin) / rate / scale; e.g. x 100, origin 50, rate 2,
		// widthScale 1.5 gives 150 / 2 / 1.5 = 50. The second corner adds one screen pixel
		// converted the same way.
		newPolygon = new Scrawl((int)((event.getX()+MySet.originPoint.x)/MySet.rate/MySet.widthScale), 
								(int)((event.getY()+MySet.originPoint.y)/MySet.rate/MySet.heightScale), 
								(int)(((event.getX()+MySet.originPoint.x)/MySet.rate/MySet.widthScale + 1/MySet.rate/MySet.widthScale)), 
								(int)(((event.getY()+MySet.originPoint.y)/MySet.rate/MySet.heightScale + 1/MySet.rate/MySet.heightScale)));
		addNewObject(drawArea, newPolygon);
		
		lastX = (int)((event.getX()+MySet.originPoint.x)/MySet.rate/MySet.widthScale);
		lastY = (int)((event.getY()+MySet.originPoint.y)/MySet.rate/MySet.heightScale);
		
		lastTouchX =(int)(event.getX()); 
		lastTouchY = (int)(event.getY());
	}

	public void onTouchMove(DrawBoard drawArea, MotionEvent event)
	{
		MySet.isMoving=true;
		if(newPolygon != null){
			currentTouchX = (int)(event.getX());
			currentTouchY = (int)(event.getY());
						
			Point point = new Point((int)((event.getX()+MySet.originPoint.x)/MySet.rate/MySet.widthScale),
					(int)((event.getY()+MySet.originPoint.y)/MySet.rate/MySet.heightScale));
			float distance =  (float)((((event.getX()+MySet.originPoint.x)/MySet.rate/MySet.widthScale)-lastX)
					*(((event.getX()+MySet.originPoint.x)/MySet.rate/MySet.widthScale)-lastX)
					+(((event.getY()+MySet.originPoint.y)/MySet.rate/MySet.heightScale)-lastY)
					*(((event.getY()+MySet.originPoint.y)/MySet.rate/MySet.heightScale)-lastY));
			
			float abs_y = Math.abs(point.y-lastY);
			float abs_x = Math.abs(point.x-lastX);
			// abs_x and abs_y come from int coordinates, so any move of one board unit passes the
			// 0.3 threshold; lastX/lastY change only when a point is added, so the distance is
			// measured from the last anchor, not the last event.
			if((abs_x >= minDistance)||(abs_y>= minDistance)){
				newPolygon.addPoint(point);	
				
				areaToRefresh = new Rect();
				// The union of 60-pixel squares around the previous touch, the current touch and
				// their midpoint, in screen pixels; e.g. last (100,100) and current (140,100) give
				// (40,40)-(200,160).
				areaToRefresh.set(lastTouchX - border, lastTouchY - border, lastTouchX + border, lastTouchY + border);
				float middleX = (currentTouchX + lastTouchX)/2;
				float middleY = (currentTouchY + lastTouchY)/2;
				areaToRefresh.union(currentTouchX - border, currentTouchY - border, currentTouchX + border, currentTouchY + border);
				areaToRefresh.union((int)middleX - border, (int)middleY - border, (int)middleX + border, (int)middleY + border);
				
				// areaToRefresh 屏幕绝对坐标
				drawArea.invalidate(areaToRefresh);
				
				lastX = (int)((event.getX()+MySet.originPoint.x)/MySet.rate/MySet.widthScale);
				lastY = (int)((event.getY()+MySet.originPoint.y)/MySet.rate/MySet.heightScale);
				lastTouchX = (int)(event.getX());
				lastTouchY = (int)(event.getY());
			}
			else
				newPolygon.moveHandleTo(point, newPolygon.getHandCount());
		}
	}
}
