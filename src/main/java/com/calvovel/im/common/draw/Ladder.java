/*
 * Models a four-cornered outline, a trapezoid or parallelogram, that can be drawn, hit-tested,
 * dragged by eight handles and saved to JSON. Corners one to four are kept in unzoomed coordinates
 * and joined in that order. The getters pass them through zoomTo, so draw works in zoomed space,
 * while moveTo, moveHandleTo, the inside test and toJSON work on the raw fields. A caller runs
 * hitTest to learn whether a handle (1–8), the body (0) or nothing (-1) was hit, then calls
 * moveHandleTo or moveTo. intersectsWith rebuilds areaPath and areaRegion from the current corners
 * on every call, and fromJSON fills this object and returns a copy of it.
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

public class Ladder extends Shape {
	private Point firstPoint = new Point();
	private Point secondPoint = new Point();
	private Point thirdPoint = new Point();
	private Point fourPoint = new Point();
	private Point firstPointBack = new Point();
	private Point secondPointBack = new Point();
	private Point thirdPointBack = new Point();
	private Point fourPointBack = new Point();
	/**
	 * Held in degrees: getLadderPoint and parallelogramArea multiply it by the degrees-to-radians
	 * factor before calling Math.tan or Math.sin.
	 */
	private int tan; // tan有正负，正向右倾，负向左倾
	private Path areaPath;
	private Paint paint;
	/**
	 * Stays null until createObjects runs, which happens only inside intersectsWith.
	 */
	private Region areaRegion = null;

	// 有参构造方法(两个对角点和倾斜角度)

	public Ladder(int x1, int y1, int x3, int y3, int tan) {

		// Corners one and three are opposite each other. getLadderPoint then writes corners two
		// and four into the Point objects made by the field initialisers, putting the second
		// corner on the first corner's row and the fourth on the third corner's row.
		this.setFirstPoint(new Point(x1, y1));
		this.setThirdPoint(new Point(x3, y3));
		this.tan = tan;

		// With tan 0 the result is a rectangle: from (0,0) and (100,50) it gives second (100,0)
		// and fourth (0,50).
		getLadderPoint(x1, y1, x3, y3, tan);

		// Eight handles are four corners plus four edge midpoints, numbered as getHandle numbers
		// them; 12 is the type code toJSON writes for this shape.
		setHandCount(8);
		this.setShapeType(12);
	}

	// 有参构造方法(四个点)
	public Ladder(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {

		// Corners are taken in drawing order, and tan keeps its default of 0 because no angle is
		// given.
		this.setFirstPoint(new Point(x1, y1));
		this.setSecondPoint(new Point(x2, y2));
		this.setThirdPoint(new Point(x3, y3));
		this.setFourPoint(new Point(x4, y4));

		setHandCount(8);
		this.setShapeType(12);
	}

	// 无参构造方法
	public Ladder() {
		setHandCount(8);
		this.setShapeType(12);
	}

	public Ladder(boolean createRegisteredAttributes,
			boolean createDefaultAttributes) {
		super(createRegisteredAttributes, createDefaultAttributes);

		// Placeholder corners, so that every corner field points to its own object before any
		// edit.
		this.setFirstPoint(new Point(0, 0));
		this.setSecondPoint(new Point(1, 0));
		this.setThirdPoint(new Point(0, 1));
		this.setFourPoint(new Point(1, 1));

		setHandCount(8);
	}

	// 由两个对角点和倾斜角度计算另两个点坐标

	private void getLadderPoint(int x1, int y1, int x3, int y3, int tan) {
		// 计算梯形另外两点
		int x2 = (int) (x3 + Math.abs(y3 - y1) * Math.tan(tan * 0.017453293));
		// Height uses the absolute difference, so either corner may be the higher one; the int
		// cast truncates toward zero.
		int x4 = (int) (x1 - Math.abs(y3 - y1) * Math.tan(tan * 0.017453293));

		this.secondPoint.set(x2, y1);
		this.fourPoint.set(x4, y3);

	}

	public void draw(Canvas canvas) {
		// The Paint is the single instance shared through MySet, so colour and width must be set
		// on every draw, because another shape may have changed them.
		paint = MySet.getPaint();
		paint.setColor(this.getColor());
		paint.setStrokeWidth(this.getPenWidth());

		// The four edges run 1→2, 2→3, 3→4, 4→1, using zoomed coordinates from the getters.
		canvas.drawLine((float) getFirstPoint().x, (float) getFirstPoint().y,
				(float) getSecondPoint().x, (float) getSecondPoint().y, paint);
		canvas.drawLine((float) getSecondPoint().x,
				(float) getSecondPoint().y, (float) getThirdPoint().x,
				(float) getThirdPoint().y, paint);
		canvas.drawLine((float) getThirdPoint().x, (float) getThirdPoint().y,
				(float) getFourPoint().x, (float) getFourPoint().y, paint);
		canvas.drawLine((float) getFourPoint().x, (float) getFourPoint().y,
				(float) getFirstPoint().x, (float) getFirstPoint().y, paint);
	}

	public Point getHandle(int handLeNumber) {
		// Numbers outside 1–8 fall to the default branch and return the fourth corner.
		int x = fourPoint.x, y = fourPoint.y;
		switch (handLeNumber) {
		case 1:
			x = firstPoint.x;
			y = firstPoint.y;
			break;

		case 2:
			x = secondPoint.x;
			y = secondPoint.y;
			break;

		case 3:
			x = thirdPoint.x;
			y = thirdPoint.y;
			break;

		case 4:
			x = fourPoint.x;
			y = fourPoint.y;
			break;
		// 编辑点5 [x1,y1]和[x2,y2]的中点
		case 5:
			// Midpoints use integer division, so first (0,0) and second (101,0) give (50,0).
			x = (secondPoint.x + firstPoint.x) / 2;
			y = (secondPoint.y + firstPoint.y) / 2;
			break;
		// 编辑点6 [x2,y2] 和[x3,y3] 的中点
		case 6:
			x = (thirdPoint.x + secondPoint.x) / 2;
			y = (thirdPoint.y + secondPoint.y) / 2;
			break;
		// 编辑点7 [x3,y3] 和[x4,y4]的中点
		case 7:
			x = (thirdPoint.x + fourPoint.x) / 2;
			y = (thirdPoint.y + fourPoint.y) / 2;
			break;
		// 编辑点8 [x1,y1]和[x4,y4]的中点
		case 8:
			x = (fourPoint.x + firstPoint.x) / 2;
			y = (fourPoint.y + firstPoint.y) / 2;
			break;
		default:
			break;
		}
		Point point = new Point(x, y);
		return point;
	}

	// 鼠标按下时判断是否选中编辑点
	public int hitTest(Point point) {

		// Handles count only while the shape is selected; they are tried from 1 upward, so where
		// handle rectangles overlap the lowest number wins, and any handle wins over the body.
		if (selected) {

			// Only the handle test uses the zoomed point; the body test below uses the point as
			// passed.
			Point newPoint = zoomTo(point);

			for (int i = 1; i <= getHandCount(); i++) {
				Rect rect = getHandleRectangle(i);
				if (rect.contains(newPoint.x, newPoint.y)) {

					return i;
				}

			}
		}
		// 0 means the body was hit and -1 means a miss.
		if (pointInObject(point)) {
			return 0;
		}

		return -1;
	}

	public boolean pointInObject(Point point) {
		return isInQuadrangle(point);
	}

	// 判断一个点是否在梯形内部
	private boolean isInQuadrangle(Point point) {
		// 将梯形分割为两个三角形分别判断
		if (isInTriangle(point, this.firstPoint, this.secondPoint,
				this.thirdPoint)
				|| isInTriangle(point, this.firstPoint,
						this.fourPoint, this.thirdPoint)) {
			// The test splits the outline along the diagonal from the first to the third corner; a
			// point inside either triangle, edges included, counts as inside.
			return true;
		} else {
			return false;
		}
	}

	// 判断一个点是否在三角形内部
	private boolean isInTriangle(Point p, Point p1, Point p2, Point p3) {

		// Area-sum test: p lies in the triangle when its three sub-triangles add up to the whole.
		// For (0,0),(4,0),(0,4) with p (1,1), the sub-areas are 2+4+2=8, which equals the whole
		// area of 8.
		double eplion = 0.001;
		double s = triangleArea(p1, p2, p3);
		double s1 = triangleArea(p, p1, p2);
		double s2 = triangleArea(p, p2, p3);
		double s3 = triangleArea(p, p3, p1);
		// With int coordinates every area is a multiple of 0.5, so this tolerance in effect asks
		// for an exact match.
		if (Math.abs(s - (s1 + s2 + s3)) < eplion) {
			return true;
		} else {
			return false;
		}

	}

	// 用三点坐标计算三角形面积
	private double triangleArea(Point p1, Point p2, Point p3) {

		// Shoelace formula, halved and made positive: (0,0),(4,0),(0,4) gives (0+16+0-0-0-0)/2 =
		// 8.
		double s = (p1.x * p2.y + p2.x * p3.y + p3.x * p1.y - p2.x * p1.y
				- p3.x * p2.y - p1.x * p3.y) / 2.0;

		return Math.abs(s);
	}

	// 鼠标拖动时调用的方法
	public void moveTo(Point point) {
		// point is a displacement, not a position: an offset of (5,-3) moves every corner right 5
		// and up 3.
		this.firstPoint.x = this.firstPoint.x + point.x;
		this.firstPoint.y = this.firstPoint.y + point.y;
		this.secondPoint.x = this.secondPoint.x + point.x;
		this.secondPoint.y = this.secondPoint.y + point.y;
		this.thirdPoint.x = this.thirdPoint.x + point.x;
		this.thirdPoint.y = this.thirdPoint.y + point.y;
		this.fourPoint.x = this.fourPoint.x + point.x;
		this.fourPoint.y = this.fourPoint.y + point.y;
	}

	// 鼠标点击选中编辑点，拖住编辑点调整时触发MoveHandTo();
	public void moveHandleTo(Point point, int handleNumber) {

		Point centerPoint = new Point();

		switch (handleNumber) {
		case 1: // 移动左上点x1,y1
			int deltaX = Math.abs(point.x - firstPoint.x); // x坐标偏移量
			int deltaY = Math.abs(point.y - firstPoint.y); // y坐标偏移量

			// 移动y坐标时候，梯形形状改变
			if (point.y > firstPoint.y) { // 向下移动时
				// The other top corner moves by the same signed vertical amount (point.y minus the
				// old first y), so the height difference between the two top corners holds.
				// Dragging first from (0,0) to (10,5) moves second from (100,0) to (100,5).
				secondPoint.y = secondPoint.y + deltaY;
			} else {
				secondPoint.y = secondPoint.y - deltaY;
			}

			// The caller's Point object itself becomes the corner; it is not copied.
			this.setFirstPoint(point);

			break;

		case 2: // 移动右上点x2,y2
			deltaX = Math.abs(point.x - secondPoint.x); // x坐标偏移量
			deltaY = Math.abs(point.y - secondPoint.y); // y坐标偏移量

			// 移动y坐标时候，梯形形状改变
			if (point.y > secondPoint.y) { // 向下移动时
				// Same rule as handle 1, with the first corner following the second.
				firstPoint.y = firstPoint.y + deltaY;
			} else {
				firstPoint.y = firstPoint.y - deltaY;
			}
			this.setSecondPoint(point);
			break;

		case 3: // 移动右下点x3,y3
			deltaX = Math.abs(point.x - thirdPoint.x); // x坐标偏移量
			deltaY = Math.abs(point.y - thirdPoint.y); // y坐标偏移量

			// 移动y坐标时候，梯形形状改变
			if (point.y > thirdPoint.y) { // 向下移动时
				// Bottom pair: the fourth corner follows the vertical move of the third.
				fourPoint.y = fourPoint.y + deltaY;
			} else {
				fourPoint.y = fourPoint.y - deltaY;
			}

			this.setThirdPoint(point);
			break;

		case 4: // 移动左下点x4,y4

			deltaX = Math.abs(point.x - fourPoint.x); // x坐标偏移量
			deltaY = Math.abs(point.y - fourPoint.y); // y坐标偏移量

			// 移动y坐标时候，梯形形状改变
			if (point.y > fourPoint.y) { // 向下移动时
				// The third corner follows the vertical move of the fourth.
				thirdPoint.y = thirdPoint.y + deltaY;
			} else {
				thirdPoint.y = thirdPoint.y - deltaY;
			}
			this.setFourPoint(point);
			break;

		// [x1,y1]和[x2,y2]上的中点用来上下拖动确定梯形的高b
		case 5:
			deltaY = Math.abs(point.y - firstPoint.y); // y坐标偏移量
			if (point.y > firstPoint.y) { // 向下移动时
				// Net effect: first.y becomes point.y and second.y moves by the same amount.
				// Dragging from y 0 to 20 with second at y 0 leaves both at 20.
				firstPoint.y = firstPoint.y + deltaY;
				secondPoint.y = secondPoint.y + deltaY;

			} else { // 向上移动时
				firstPoint.y = firstPoint.y - deltaY;
				secondPoint.y = secondPoint.y - deltaY;
			}
			break;

		// [x2,y2]和[x3,y3]上的中点用来左右拖动
		case 6:
			// Both right corners shift by the same amount, which keeps the side's slant. The size
			// is measured from the handle at the side's midpoint, and the shift goes left when
			// point is at or left of it. Case 8 does the same for the left side.
			int handle6X = getHandle(6).x;
			// Example: second.x 100 and third.x 80 put the handle at 90; point.x 95 gives a shift
			// of +5 to 105 and 85, which moves the midpoint onto point.x.
			deltaX = Math.abs(point.x - handle6X); // x坐标偏移量

			if (point.x <= handle6X) {

				secondPoint.x = secondPoint.x - deltaX;
				thirdPoint.x = thirdPoint.x - deltaX;
			} else {
				secondPoint.x = secondPoint.x + deltaX;
				thirdPoint.x = thirdPoint.x + deltaX;
			}
			break;

		// [x3,y3]和[x4,y4]上的中点用来上下拖动
		case 7:
			deltaY = Math.abs(point.y - thirdPoint.y); // y坐标偏移量
			if (point.y > thirdPoint.y) { // 向下移动时
				// Mirrors handle 5 for the bottom edge: third.y becomes point.y and fourth.y moves
				// by the same amount.
				thirdPoint.y = thirdPoint.y + deltaY;
				fourPoint.y = fourPoint.y + deltaY;

			} else {
				thirdPoint.y = thirdPoint.y - deltaY;
				fourPoint.y = fourPoint.y - deltaY;
			}
			break;

		// [x1,y1]和[x4,y4]上的中点用来左右拖动
		case 8:
			// Same as handle 6 on the left side: first (0,·) and fourth (20,·) put the handle at
			// 10, and point.x 4 moves both left by 6.
			int handle8X = getHandle(8).x;
			deltaX = Math.abs(point.x - handle8X); // x坐标偏移量
			if (point.x <= handle8X) {

				firstPoint.x = firstPoint.x - deltaX;
				fourPoint.x = fourPoint.x - deltaX;
			} else {
				firstPoint.x = firstPoint.x + deltaX;
				fourPoint.x = fourPoint.x + deltaX;
			}
			break;

		// Unknown handle numbers leave the shape unchanged.
		default:
			break;
		}

	}

	public Shape clone() {
		// The no-argument constructor sets type 12 and eight handles; each corner is then given
		// its own new Point, so editing the copy never moves this shape.
		Ladder newLaddder = new Ladder();
		newLaddder.firstPoint = new Point(this.firstPoint);
		newLaddder.secondPoint = new Point(this.secondPoint);
		newLaddder.thirdPoint = new Point(this.thirdPoint);
		newLaddder.fourPoint = new Point(this.fourPoint);
		newLaddder.tan = this.tan;

		// The geometry is copied before the copy is passed to fillDrawObjectFields.
		this.fillDrawObjectFields(newLaddder);
		return newLaddder;
	}

	public Point zoomTo(Point basePoint) {

		// Only zoom rates above 1 map coordinates: x' = x·rate·widthScale − origin.x, so x 50,
		// rate 2, widthScale 1.024 and origin 100 give (int)2.4 = 2. Otherwise the same object
		// comes back, not a copy.
		if (MySet.rate > 1) {
			Point point = new Point(basePoint.x, basePoint.y);
			point.x = (int) (-MySet.originPoint.x + basePoint.x
					* (MySet.rate * MySet.widthScale));
			point.y = (int) (-MySet.originPoint.y + basePoint.y
					* (MySet.rate * MySet.heightScale));
			return point;

		}

		return basePoint;
	}

	public boolean intersectsWith(Rect rectangle) {

		// areaRegion is null until built and must match the current corners, so it is rebuilt
		// before every test.
		createObjects();
		// True when the rectangle and the shape's region share any area.
		return new Region(rectangle).op(areaRegion, Region.Op.INTERSECT);
	}

	private void createObjects() {

		// Both objects are replaced on each call; nothing is cached between calls.
		areaPath = null;
		areaRegion = null;
		areaPath = new Path();
		areaPath.moveTo(this.firstPoint.x, this.firstPoint.y);
		areaPath.lineTo(this.secondPoint.x, this.secondPoint.y);
		areaPath.lineTo(this.thirdPoint.x, this.thirdPoint.y);
		areaPath.lineTo(this.fourPoint.x, this.fourPoint.y);
		areaPath.close();
		areaRegion = new Region();
		// Region.setPath fills the region with the closed path, clipped to the region that
		// boundsRegion returns.
		areaRegion.setPath(areaPath, boundsRegion(areaPath));

	}

	/**
	 * 选择工具后点击用来擦除的方法
	 */
	public void earse() {
		super.earse();
	}

	// 将json转型为Ladder类的内边框对象
	public Object fromJSON(String json) {

		try {
			// Fresh points drop any sharing with objects handed in earlier through the setters or
			// moveHandleTo.
			firstPoint = new Point();
			secondPoint = new Point();
			thirdPoint = new Point();
			fourPoint = new Point();

			// Expected layout: id, color, penWidth, and properties holding p1–p4, each with x and
			// y; type and tan are not read.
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
			firstPoint.x = jsonObj3.getInt("x");
			firstPoint.y = jsonObj3.getInt("y");

			// 取p2对象
			str2 = jsonObj2.getString("p2");
			jsonObj3 = new JSONObject(str2);
			secondPoint.x = jsonObj3.getInt("x");
			secondPoint.y = jsonObj3.getInt("y");

			// 取p3对象
			str2 = jsonObj2.getString("p3");
			jsonObj3 = new JSONObject(str2);
			thirdPoint.x = jsonObj3.getInt("x");
			thirdPoint.y = jsonObj3.getInt("y");

			// 取p4对象
			str2 = jsonObj2.getString("p4");
			jsonObj3 = new JSONObject(str2);
			fourPoint.x = jsonObj3.getInt("x");
			fourPoint.y = jsonObj3.getInt("y");

		} catch (JSONException e) {
			// On a parse error, fields read before the failure keep their new values, and unread
			// corners stay at (0,0); a copy is still returned.
			e.printStackTrace();
		}

		// Returns a copy, so the caller does not hold this parsing object; tan is not in the JSON,
		// so the copy keeps this object's tan.
		return this.clone();
	}

	// 将Ladder类的内边框对象写成json
	public String toJSON() {

		// Writes the raw, unzoomed corners, with 12 as the type, in the same layout fromJSON
		// reads.
		Map<String, Object> shape = new HashMap<String, Object>(); // 形状
		shape.put("id", getId());
		shape.put("type", 12);
		shape.put("color", ConstantsChild.getStringColor4Int(color));
		shape.put("penWidth", penWidth);

		// 属性
		Map<String, Object> properties = new HashMap<String, Object>();
		Map<String, Object> pointKey = new HashMap<String, Object>();

		pointKey.put("x", this.firstPoint.x);
		pointKey.put("y", this.firstPoint.y);
		JSONObject point1 = new JSONObject(pointKey);
		properties.put("p1", point1);

		Map<String, Object> pointKey1 = new HashMap<String, Object>();
		pointKey1.put("x", this.secondPoint.x);
		pointKey1.put("y", this.secondPoint.y);
		JSONObject point2 = new JSONObject(pointKey1);
		properties.put("p2", point2);

		Map<String, Object> pointKey2 = new HashMap<String, Object>();
		pointKey2.put("x", this.thirdPoint.x);
		pointKey2.put("y", this.thirdPoint.y);
		JSONObject point3 = new JSONObject(pointKey2);
		properties.put("p3", point3);

		Map<String, Object> pointKey3 = new HashMap<String, Object>();
		pointKey3.put("x", this.fourPoint.x);
		pointKey3.put("y", this.fourPoint.y);
		JSONObject point4 = new JSONObject(pointKey3);
		properties.put("p4", point4);

		JSONObject jsonP = new JSONObject(properties);
		shape.put("properties", jsonP);

		JSONObject jsonShape = new JSONObject(shape);

		return jsonShape.toString();
	}

	// 计算平行四边形的面积 （传递梯形四个顶点坐标）
	private double parallelogramArea(Point _x1y1, Point _x2y2, Point _x3y3,
			Point _x4y4) {

		// Computed as top-edge width times the vertical gap between the third and fourth corners
		// times the sine of tan in degrees.
		double S2 = Math.abs(_x2y2.x - _x1y1.x)
				* Math.abs(_x3y3.y - _x4y4.y)
				* Math.sin(tan * 0.017453293);
		return S2;

	}

	// get和set方法
	public Point getFirstPoint() {
		// Each corner getter returns zoomed coordinates: a new Point when the rate is above 1,
		// otherwise the internal field itself.
		return this.zoomTo(firstPoint);
	}

	public void setFirstPoint(Point firstPoint) {
		// The Point is stored by reference, so later changes to the argument move this corner.
		this.firstPoint = firstPoint;
	}

	public Point getSecondPoint() {
		return this.zoomTo(secondPoint);
	}

	public void setSecondPoint(Point secondPoint) {
		this.secondPoint = secondPoint;
	}

	public Point getThirdPoint() {
		return this.zoomTo(thirdPoint);
	}

	public void setThirdPoint(Point thirdPoint) {
		this.thirdPoint = thirdPoint;
	}

	public Point getFourPoint() {
		return this.zoomTo(fourPoint);
	}

	public void setFourPoint(Point fourPoint) {
		this.fourPoint = fourPoint;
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
