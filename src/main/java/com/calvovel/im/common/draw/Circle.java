package com.calvovel.im.common.draw;

import android.graphics.Canvas;
import android.graphics.RectF;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 圆形: the ellipse inscribed in a rectangle, with the rectangle's 8 handles, its moves and its
 * JSON properties; serialized with type 4.
 */
public class Circle extends Rectangle {

	public Circle() {
		super();
		setShapeType(4);
	}

	public Circle(int x1, int y1, int width, int height) {
		super(x1, y1, width, height);
		setShapeType(4);
	}

	public void draw(Canvas g) {
		paint = MySet.getPaint();
		paint.setColor(this.getColor());
		paint.setStrokeWidth(this.getPenWidth());
		g.drawOval(getRect(), paint);
	}

	public Shape clone() {
		Circle circle = new Circle();
		circle.setRect(this.rect == null ? null : new RectF(this.rect));
		fillDrawObjectFields(circle);
		return circle;
	}

	public String toJSON() {
		try {
			return new JSONObject(super.toJSON()).put("type", 4).toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
