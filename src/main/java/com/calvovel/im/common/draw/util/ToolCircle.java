/*
 * Starts a circle at the touch point mapped to drawing coordinates, with a starting width and
 * height of rate times the axis scale. Dragging is inherited from the rectangle tool, which moves
 * handle 5 of the newest shape.
 */
package com.calvovel.im.common.draw.util;

import android.view.MotionEvent;

import com.calvovel.im.common.draw.Circle;
import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.MySet;

/**
 * 画圆
 */
public class ToolCircle extends ToolRectangle{

    @Override
    public void onTouchDown(DrawBoard drawArea, MotionEvent event) {
        MySet.isMoving = true;
        addNewObject(drawArea, new Circle((int)((event.getX()+MySet.originPoint.x)/MySet.rate/MySet.widthScale),
                (int) ((event.getY() +MySet.originPoint.y) /MySet.rate/MySet.heightScale),
                (int) (MySet.rate *1 * MySet.widthScale),
                (int) (MySet.rate *1 * MySet.heightScale)));
    }

}
