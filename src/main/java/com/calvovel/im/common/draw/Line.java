/*
 * Models a straight segment between a start point and an end point, with a drag handle at each
 * end. draw strokes it with the shared MySet paint using zoomed coordinates. The hit and selection
 * tests use an axis-aligned rectangle around the two raw points, which createObjects rebuilds on
 * every test. hitTest reports a handle number, 0 for the body or -1, after which the caller moves
 * the whole line with moveTo or one end with moveHandleTo. toJSON and fromJSON use the
 * id/color/penWidth/properties layout, with p1 and p2 as the ends.
 */
package com.calvovel.im.common.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;

import com.calvovel.im.common.ConstantsChild;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Line extends Shape {
	/**
	 * Start and end are stored unzoomed; only the getters apply zoomTo.
	 */
	private Point startPoint = new Point();
	private Point endPoint = new Point();
	private Point startPointBack = new Point();
	private Point endPointBack = new Point();

	private Path areaPath;

	private Paint paint;
	private Region areaRegion = null;

	public Line(int x1, int y1, int x2, int y2) {
		startPoint.x = x1;
		startPoint.y = y1;
		endPoint.x = x2;
		endPoint.y = y2;
		// Handle 1 is the start and handle 2 the end; 1 is the type code toJSON writes.
		setHandCount(2);
		this.setShapeType(1);
	}

	public Line() {
		super();
		setHandCount(2);
		this.setShapeType(1);
	}

	public Shape clone() {
		Line drawLine = new Line();
		// Each end is copied into a new Point, so the clone does not share ends with this line.
		drawLine.startPoint = new Point(this.startPoint);
		drawLine.endPoint = new Point(this.endPoint);

		this.fillDrawObjectFields(drawLine);
		return drawLine;
	}

	public void draw(Canvas canvas) {
		// The base-class drawing runs first, then the segment is stroked on top of it.
		super.draw(canvas);
		paint = MySet.getPaint();
		paint.setColor(this.getColor());
		paint.setStrokeWidth(this.getPenWidth());
		canvas.drawLine((float) getStartPoint().x, (float) getStartPoint().y,
				(float) getEndPoint().x, (float) getEndPoint().y, paint);
	}

	@Override
	public Point zoomTo(Point basePoint) {

		if (MySet.rate > 1) {
			Point point = new Point(basePoint.x, basePoint.y);
			// Same mapping as the other shapes: x 50, rate 2, widthScale 1.024 and origin 100 give
			// 2; rates of 1 or below return the argument object unchanged.
			point.x = (int) (-MySet.originPoint.x + basePoint.x * MySet.rate
					* MySet.widthScale);
			point.y = (int) (-MySet.originPoint.y + basePoint.y * MySet.rate
					* MySet.heightScale);
			// Prints each mapped point to standard output on every call while zoomed, which
			// includes every draw.
			System.out.println("Origin>>>>" + MySet.originPoint.x + ","
					+ MySet.originPoint.y + "base" + basePoint.x + ","
					+ basePoint.y + "point" + point.x + "," + point.y);
			return point;

		}

		return basePoint;
	}

	// 将json转型为线对象
	public Object fromJSON(String json) {

		try {
			// New points keep objects that were handed to earlier callers from being overwritten.
			startPoint = new Point();
			endPoint = new Point();

			JSONObject jsonObj1 = new JSONObject(json); // 取最外层的整个json串
			String jColor = jsonObj1.getString("color");
			id = jsonObj1.getString("id");
			color = ConstantsChild.getIntColor4String(jColor);
			penWidth = jsonObj1.getInt("penWidth");

			String str1 = jsonObj1.getString("properties"); // 取嵌套的properties下的整个json串
			JSONObject jsonObj2 = new JSONObject(str1);
			// 取p1对象
			String str2 = jsonObj2.getString("p1");
			JSONObject jsonObj3 = new JSONObject(str2);
			startPoint.x = jsonObj3.getInt("x");
			startPoint.y = jsonObj3.getInt("y");

			// 取p2对象
			str2 = jsonObj2.getString("p2");
			jsonObj3 = new JSONObject(str2);
			endPoint.x = jsonObj3.getInt("x");
			endPoint.y = jsonObj3.getInt("y");

		} catch (JSONException e) {
			// On failure, values parsed before the error stay and unparsed ends remain (0,0); a
			// copy is returned anyway.
			e.printStackTrace();
		}

		return this.clone();
	}

	// 将线对象写成json
	public String toJSON() {

		// Writes raw coordinates, with p1 as the start and p2 as the end under properties, and 1
		// as the type.
		Map<String, Object> shape = new HashMap<String, Object>(); // 形状
		shape.put("id", getId());
		shape.put("type", 1);
		shape.put("color", ConstantsChild.getStringColor4Int(color));
		shape.put("penWidth", penWidth);

		// 属性
		Map<String, Object> properties = new HashMap<String, Object>();
		Map<String, Object> pointKey = new HashMap<String, Object>();
		pointKey.put("x", this.startPoint.x);
		pointKey.put("y", this.startPoint.y);
		JSONObject point1 = new JSONObject(pointKey);

		properties.put("p1", point1);

		Map<String, Object> pointKey1 = new HashMap<String, Object>();
		pointKey1.put("x", this.endPoint.x);
		pointKey1.put("y", this.endPoint.y);
		JSONObject point2 = new JSONObject(pointKey1);

		properties.put("p2", point2);
		JSONObject jsonP = new JSONObject(properties);

		shape.put("properties", jsonP);

		JSONObject jsonShape = new JSONObject(shape);

		return jsonShape.toString();
	}

	public void earse() {
		super.earse();
	}

	// 原画布绘制编辑点的方法
	public Point getHandle(int handLeNumber) {
		// Any number other than 1 gives the end point; the internal objects are returned, not
		// zoomed and not copied.
		if (handLeNumber == 1) {
			return startPoint;
		} else {
			return endPoint;
		}
	}

	// 鼠标按下时判断是否选中编辑点
	public int hitTest(Point point) {

		// Handles are checked only when selected, with the input mapped through zoomTo first; a
		// handle takes priority over the body.
		if (selected) {

			// 用户操作的为缩放后的画布，需要将用户选择的点和原画布中的对象做一个映射
			Point newPoint = zoomTo(point);

			for (int i = 1; i <= getHandCount(); i++) {
				Rect rect = getHandleRectangle(i);
				if (rect.contains(newPoint.x, newPoint.y)) {
					return i;
				}
			}
		}
		// The body test uses the unzoomed point against the segment's bounding rectangle, so any
		// point in that box counts as on the line.
		if (isAcrossPoint(point)) {
			return 0;
		}
		return -1;
	}

	@Override
	public boolean isAcrossPoint(Point point) {

		// The region is rebuilt first, so it always reflects the current ends.
		createObjects();
		return areaRegion.contains(point.x, point.y);
	}

	// 判断线是否和选择框区域有相交
	public boolean intersectsWith(Rect rectangle) {

		createObjects();
		// quickReject returns true when the rectangle misses the region's bounds; since the region
		// is itself a rectangle, this amounts to a bounding-box overlap test.
		return !areaRegion.quickReject(rectangle);
	}

	public void moveTo(Point point) {
		super.moveTo(point);
		// point is an offset added to both ends.
		this.startPoint.x = this.startPoint.x + point.x;
		this.startPoint.y = this.startPoint.y + point.y;
		this.endPoint.x = this.endPoint.x + point.x;
		this.endPoint.y = this.endPoint.y + point.y;
	}

	public void moveHandleTo(Point point, int handleNumber) {
		super.moveHandleTo(point, handleNumber);
		if (handleNumber == 1) {
			// The caller's Point becomes the end itself, without a copy.
			startPoint = point;
		} else {
			endPoint = point;
		}
	}

	// 线的内边框对象
	protected void createObjects() {
		{
			areaPath = new Path();
			areaPath.moveTo(this.startPoint.x, this.startPoint.y);
			areaPath.lineTo(this.endPoint.x, this.endPoint.y);

			// 确定大小x,y,x,y确定矩形四个角的坐标
			if (startPoint.x < endPoint.x) {
				// Four branches order the two ends into left/top and right/bottom: start (10,20)
				// and end (30,5) take the last inner branch, giving Region(10,5,31,21).
				if (startPoint.y < endPoint.y) { // 1

					// The +1 on right and bottom keeps the far end inside and gives a horizontal
					// or vertical line a nonzero width.
					areaRegion = new Region(startPoint.x, startPoint.y,
							endPoint.x + 1, endPoint.y + 1);
				} else { // 4

					areaRegion = new Region(startPoint.x, endPoint.y,
							endPoint.x + 1, startPoint.y + 1);
				}
			} else {
				if (startPoint.y < endPoint.y) { // 2

					areaRegion = new Region(endPoint.x, startPoint.y,
							startPoint.x + 1, endPoint.y + 1);

				} else { // 3

					areaRegion = new Region(endPoint.x, endPoint.y,
							startPoint.x + 1, startPoint.y + 1);
				}
			}

		}
	}

	// get和set方法

	public Point getStartPoint() {
		return this.zoomTo(startPoint);
	}

	public void setStartPoint(Point startPoint) {
		this.startPoint = startPoint;
	}

	public Point getEndPoint() {
		return this.zoomTo(endPoint);
	}

	public void setEndPoint(Point endPoint) {
		this.endPoint = endPoint;
	}

	public Path getAreaPath() {
		return areaPath;
	}

	public void setAreaPath(Path areaPath) {
		this.areaPath = areaPath;
	}

	public Paint getPaint() {
		return paint;
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	public Region getAreaRegion() {
		return areaRegion;
	}

	public void setAreaRegion(Region areaRegion) {
		this.areaRegion = areaRegion;
	}

}
