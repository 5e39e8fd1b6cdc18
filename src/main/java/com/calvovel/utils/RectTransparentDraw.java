/*
 * A View that draws an unfilled opaque yellow rectangle outline between two corners fixed at
 * construction. Touch events are printed and then left to View's default handling.
 */
package com.calvovel.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class RectTransparentDraw extends View 
{

	private int sx = 0;// start x position
	private int sy = 0;// start y position
	private int ex = 0;// end   x position
	private int ey = 0;// end   y position
	
	public RectTransparentDraw(Context context,	int x1, int y1, int x2, int y2) {
		super(context);
		sx = x1;
		sy = y1;
		ex = x2;
		ey = y2;		
		
	}
	 @Override
	   public void onDraw(Canvas canvas) {
		   canvas.drawColor(0x00000000);
		   Paint  mPaint = new Paint();		   
		   mPaint.setStyle(Paint.Style.STROKE);
		   // 0xFFFFFF00 in ARGB is fully opaque yellow; the STROKE style draws only the outline.
		   mPaint.setColor(0xFFFFFF00);
		   // The corners come only from the constructor; there are no setters, so moving the
		   // rectangle requires a new view.
		   canvas.drawRect(sx, sy, ex, ey, mPaint);		     
	}
	 
	  @Override
      public boolean onTouchEvent(MotionEvent event) {
          System.out.println("touch view/...");
          return super.onTouchEvent(event);
      }
	  @Override
	    public boolean dispatchTouchEvent(MotionEvent ev) {
	        return super.dispatchTouchEvent(ev);
	    }

}
