package com.calvovel.im.common.draw;

import android.graphics.Canvas;
import android.graphics.RectF;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 坐标系: an x axis and a y axis crossing at the middle of a rectangle, with arrows at their
 * positive ends (right and up). It keeps the rectangle's 8 handles, its moves and its JSON
 * properties; serialized with type 5. The tool puts the first corner at the touch point and drags
 * handle 3, the upper right corner.
 */
public class Coordinate extends Rectangle {

	private static final int ARROW = 10;

	public Coordinate() {
		super();
		setShapeType(5);
	}

	public Coordinate(int x, int y) {
		super(x, y, 0, 0);
		setShapeType(5);
	}

	public void draw(Canvas g) {
		paint = MySet.getPaint();
		paint.setColor(this.getColor());
		paint.setStrokeWidth(this.getPenWidth());
		RectF r = getRect();
		float left = Math.min(r.left, r.right), right = Math.max(r.left, r.right);
		float top = Math.min(r.top, r.bottom), bottom = Math.max(r.top, r.bottom);
		float cx = (left + right) / 2, cy = (top + bottom) / 2;
		g.drawLine(left, cy, right, cy, paint);
		g.drawLine(right, cy, right - ARROW, cy - ARROW / 2, paint);
		g.drawLine(right, cy, right - ARROW, cy + ARROW / 2, paint);
		g.drawLine(cx, bottom, cx, top, paint);
		g.drawLine(cx, top, cx - ARROW / 2, top + ARROW, paint);
		g.drawLine(cx, top, cx + ARROW / 2, top + ARROW, paint);
	}

	public Shape clone() {
		Coordinate coordinate = new Coordinate();
		coordinate.setRect(this.rect == null ? null : new RectF(this.rect));
		fillDrawObjectFields(coordinate);
		return coordinate;
	}

	public String toJSON() {
		try {
			return new JSONObject(super.toJSON()).put("type", 5).toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
