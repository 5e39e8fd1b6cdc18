/*
 * Starts a rectangle at the touch point, sized rate times the axis scale, then while dragging
 * moves handle 5 of the newest shape to the finger; ToolCircle reuses this drag step.
 */
package com.calvovel.im.common.draw.util;

import android.graphics.Point;
import android.view.MotionEvent;

import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.draw.Rectangle;
import com.calvovel.im.common.draw.Shape;

/**
 * 矩形工具
 */

public class ToolRectangle extends ToolObject {
    @Override
    public void onTouchDown(DrawBoard drawArea, MotionEvent event) {
        MySet.isMoving = true;
        // Example: touch (120, 60), origin (0, 0), rate 2 and both scales 1 give position (60, 30)
        // and size (2, 2).
        addNewObject(drawArea, new Rectangle(
                (int) ((event.getX() + MySet.originPoint.x) / MySet.rate / MySet.widthScale),
                (int) ((event.getY() + MySet.originPoint.y) / MySet.rate / MySet.heightScale),
                (int) (MySet.rate*1 * MySet.widthScale),
                (int) (MySet.rate*1 * MySet.heightScale)));

    }

    @Override
    public void onTouchMove(DrawBoard drawArea, MotionEvent e) {
        MySet.isMoving = true;
        Point point = new Point((int) ((e.getX() + MySet.originPoint.x) / MySet.rate / MySet.widthScale),
                (int) ((e.getY() + MySet.originPoint.y) / MySet.rate / MySet.heightScale));
        ((Shape) drawArea.graphicsList.getDrawList().get(0)).moveHandleTo(point, 5);
        drawArea.invalidate();
    }

}
