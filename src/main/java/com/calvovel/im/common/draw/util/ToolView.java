/*
 * A tool whose touch handlers do nothing, so touches leave the board unchanged; unlike the drawing
 * tools, its onTouchUp returns null instead of a list.
 */
package com.calvovel.im.common.draw.util;

import android.view.MotionEvent;

import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.Shape;

import java.util.List;

public class ToolView extends ToolObject 
{
	public ToolView()
	{}

	public List<Shape> onTouchUp(DrawBoard drawArea, MotionEvent event)
	{
		return null;
	}

	public void onTouchDown(DrawBoard drawArea, MotionEvent event)
	{
		
		
	}

	public void onTouchMove(DrawBoard drawArea, MotionEvent event)
	{
		
		
	}
}
