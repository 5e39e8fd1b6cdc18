/*
 * Triangle shape defined by three vertices kept in stored, unzoomed coordinates. draw and the
 * vertex getters pass the vertices through zoomTo, while the inside test, the intersection region
 * and JSON use the raw values. Each vertex is also a handle (1..3), and handle 4 in moveHandleTo
 * reshapes the triangle to be symmetric about the first vertex. fromJSON and toJSON read and write
 * id, color, pen width and a properties object with p1, p2 and p3, each an {x, y} object.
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

public class Triangle extends Shape {
	private Point firstPoint = new Point();
	private Point secondPoint = new Point();
	private Point thirdPoint = new Point();
	private Paint paint;
	private Point firstPointBack = new Point();
	private Point secondPointBack = new Point();
	private Point thirdPointBack = new Point();
	/**
	 * Rebuilt by createObjects before every intersection test; stays null until the first one.
	 */
	private Path areaPath;
	private Region areaRegion = null;
	
	
	public Triangle() {
		super();
		setHandCount(3);
		setShapeType(3);
	}

	public Triangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		super();
		this.setFirstPoint(new Point(x1, y1));
		this.setSecondPoint(new Point(x2, y2));
		this.setThirdPoint(new Point(x3, y3));
		setHandCount(3);
		setShapeType(3);
	}
	/**
	 * Starts as a unit right triangle at the origin.
	 */
	public Triangle(boolean valid, boolean modified) {
		super(valid, modified);
		this.setFirstPoint(new Point(0, 0));
		this.setSecondPoint(new Point(1, 0));
		this.setThirdPoint(new Point(0, 1));
		setHandCount(3);
	}
	
	/**
	 * Outlines the triangle with three lines between the zoomed vertices. The Paint from
	 * MySet.getPaint is restyled with this shape's color and width on every call.
	 */
	@Override
	public void draw(Canvas canvas) {
		paint = MySet.getPaint();
		paint.setColor(this.getColor());// 设置颜色
		paint.setStrokeWidth(this.getPenWidth());
		canvas.drawLine(this.getFirstPoint().x, this.getFirstPoint().y, this.getSecondPoint().x, this.getSecondPoint().y, paint);
		canvas.drawLine(this.getSecondPoint().x, this.getSecondPoint().y, this.getThirdPoint().x, this.getThirdPoint().y, paint);
		canvas.drawLine(this.getThirdPoint().x, this.getThirdPoint().y, this.getFirstPoint().x, this.getFirstPoint().y, paint);
	}
	/**
	 * Numbers outside 1..3 fall back to the third vertex; the stored Point itself is returned, not
	 * a copy.
	 */
	@Override
	public Point getHandle(int handLeNumber) {
		Point returnPoint = null;
		switch (handLeNumber) {
			case 1: returnPoint = firstPoint; break;
			case 2: returnPoint = secondPoint; break;
			case 3: returnPoint = thirdPoint; break;
			default: returnPoint = thirdPoint; break;
		}
		
		return returnPoint;
	}
	/**
	 * Follows Shape.hitTest's convention. Handle squares are checked only while selected, with the
	 * touch point zoomed; then the raw point is tested against the raw vertices for 0 or -1.
	 */
	@Override
	public int hitTest(Point point) {
		
		int i=0;
		if (this.selected)
		{ 
			Point newPoint = zoomTo(point);
			for (i=1; i<=this.getHandCount(); i++) {
				if (this.getHandleRectangle(i).contains(newPoint.x, newPoint.y))
				{	
					return i;
				}
			}
		}
		if (isAcrossPoint(point)) {
			i=0;
		}else {
			i=-1;
		}
		
		return i;
	}
	
	
	/**
	 * A point is inside or on an edge when the three triangles it forms with each pair of vertices
	 * add up to the whole area. E.g. vertices (0,0),(10,0),(0,10) have area 50; point (2,2) gives
	 * 10+30+10 = 50, a hit, while (20,20) gives 100+150+100 = 350, a miss. With integer
	 * coordinates every area is a multiple of 0.5, so the 0.001 tolerance amounts to exact
	 * equality.
	 */
	@Override 
	public boolean isAcrossPoint(Point point) {
		double triangleOneArea = this.triangleArea(firstPoint, secondPoint, thirdPoint);		//第一个三角形面积
		//第二个三角形面积
		double triangleSecondArea = this.triangleArea(point, firstPoint, secondPoint);
		triangleSecondArea += this.triangleArea(point, secondPoint, thirdPoint);
		triangleSecondArea += this.triangleArea(point, thirdPoint, firstPoint);
		double eplion = 0.001;
		return (Math.abs(triangleOneArea - triangleSecondArea) < eplion);
	}
	/**
	 * Shifts each vertex in place by the offset. Vertices handed in through the setters or
	 * moveHandleTo are the callers' own Point objects, so those objects shift too.
	 */
	@Override
	public void moveTo(Point point) {
		this.firstPoint.x += point.x; this.firstPoint.y += point.y;
		this.secondPoint.x += point.x; this.secondPoint.y += point.y;
		this.thirdPoint.x += point.x; this.thirdPoint.y += point.y;
	}
	/**
	 * 移动控制点
	 */
	@Override
	public void moveHandleTo(Point point, int handleNumber) {
		// Handle 4 sets the third vertex and mirrors the second across the first vertex's x at the
		// same height. For example, first (50,0) and point (70,30) give third (70,30) and second
		// (30,30). The second vertex is edited in place.
		switch (handleNumber) {
			case 1: 	//第一个点
				this.firstPoint = point;
				break;
			case 2: 	//第二个点	
				this.secondPoint = point;
				break;
			case 3: 	//第三个点
				thirdPoint = point;
				break;
			case 4:		//使第二个点与第三个点保持水平，并关于第一个点对称
				thirdPoint = point;
				secondPoint.y = thirdPoint.y;
				secondPoint.x = firstPoint.x * 2 - thirdPoint.x;
				break;
			default: thirdPoint = point;
		}
	}
	

	/**
	 * The copy holds its own copies of the vertices.
	 */
	public Shape clone() {
		// Starts from the no-argument constructor, so the copy has type 3 and three handles;
		// fillDrawObjectFields then copies id, color, width and selection.
		Triangle triangle = new Triangle();
		triangle.firstPoint = new Point(this.firstPoint);
		triangle.secondPoint = new Point(this.secondPoint);
		triangle.thirdPoint = new Point(this.thirdPoint);
		
		fillDrawObjectFields(triangle);
		return triangle;
	}
	/**
	 * 按缩放比例转换坐标
	 */
	public Point zoomTo(Point point) {
		
		// Same mapping as Shape.zoomTo. At rate 1 or below the argument object itself comes back,
		// so the vertex getters then expose the stored vertices.
		if(MySet.rate>1) {
			Point newPoint = new Point(point.x,point.y);
			newPoint.x = (int)(-MySet.originPoint.x + point.x * MySet.rate * MySet.widthScale);
			newPoint.y = (int)(-MySet.originPoint.y + point.y * MySet.rate * MySet.heightScale);
			point = newPoint;
		}
		
		
		return point;
	}
	
	/**
	 * Rebuilds the triangle's region from the current raw vertices, then intersects it with the
	 * rectangle. Region.op returns true when the result is non-empty, so any overlap, even at a
	 * corner, counts.
	 */
	@Override
	public boolean intersectsWith(Rect rect) {
		createObjects();
		boolean flag = new Region(rect).op(areaRegion, Region.Op.INTERSECT);
		return flag;
	}
	
	/**
	 * Traces the closed outline and fills areaRegion with its interior, clipped to the path's
	 * rounded-out bounds from boundsRegion; Region.setPath needs a clip, and nothing outside it
	 * ends up in the region.
	 */
	private void createObjects() {
		areaPath = null;
		areaRegion = null;
		areaPath = new Path();
		areaPath.moveTo(firstPoint.x, firstPoint.y);
		areaPath.lineTo(secondPoint.x, secondPoint.y);
		areaPath.lineTo(thirdPoint.x, thirdPoint.y);
		areaPath.lineTo(firstPoint.x, firstPoint.y);
		areaRegion = new Region();
		areaRegion.setPath(areaPath, boundsRegion(areaPath));
	}
	
	public void earse() {
		
		super.earse();
	}
	/**
	 * Vertices are replaced by fresh points first, so after a JSONException any vertex not yet
	 * read stays at (0,0), while id, color and width read earlier remain. The exception is printed
	 * and a clone is still returned. The type key is not read.
	 */
	@Override
	public Object fromJSON(String jsonStr) {
		try {
			firstPoint = new Point();
			secondPoint = new Point();
			thirdPoint = new Point();
			JSONObject jsonObj = null;				//完整的JSON对象
			jsonObj = new JSONObject(jsonStr);
			String jsonChildStr = null;
			JSONObject jsonChildObj = null;
			jsonStr = jsonObj.getString("color");
			this.id = jsonObj.getString("id");
			this.color = ConstantsChild.getIntColor4String(jsonStr);
			this.penWidth = jsonObj.getInt("penWidth");
			jsonStr = jsonObj.getString("properties");
			jsonObj = new JSONObject(jsonStr);
			
			jsonChildStr = jsonObj.getString("p1");
			jsonChildObj = new JSONObject(jsonChildStr);
			firstPoint.x = jsonChildObj.getInt("x");
			firstPoint.y = jsonChildObj.getInt("y");
			
			jsonChildStr = jsonObj.getString("p2");
			jsonChildObj = new JSONObject(jsonChildStr);
			secondPoint.x = jsonChildObj.getInt("x");
			secondPoint.y = jsonChildObj.getInt("y");
			
			jsonChildStr = jsonObj.getString("p3");
			jsonChildObj = new JSONObject(jsonChildStr);
			thirdPoint.x = jsonChildObj.getInt("x");
			thirdPoint.y = jsonChildObj.getInt("y");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this.clone();
	}
	
	/**
	 * 转为Json格式
	 * 
	 */
	public String toJSON(){
		// Builds nested JSONObjects from maps: {id, type 3, color, penWidth, properties:{p1, p2,
		// p3}}, with each point as {x, y}. It writes the raw, unzoomed vertices, matching what
		// fromJSON reads.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", this.getId());
		map.put("type", 3);
		map.put("color", ConstantsChild.getStringColor4Int(this.color));
		map.put("penWidth", this.penWidth);
		
		Map<String, Object> proMap = new HashMap<String, Object>();
		Map<String, Object> chProMap = new HashMap<String, Object>();
		JSONObject json = null;
		chProMap.put("x", this.firstPoint.x);
		chProMap.put("y", this.firstPoint.y);
		json = new JSONObject(chProMap);
		proMap.put("p1", json);
		
		Map<String, Object> chProMap1 = new HashMap<String, Object>();
		chProMap1.put("x", this.secondPoint.x);
		chProMap1.put("y", this.secondPoint.y);
		JSONObject json1 = new JSONObject(chProMap1);
		proMap.put("p2", json1);
		
		Map<String, Object> chProMap2 = new HashMap<String, Object>();
		chProMap2.put("x", this.thirdPoint.x);
		chProMap2.put("y", this.thirdPoint.y);
		JSONObject json2 = new JSONObject(chProMap2);
		proMap.put("p3", json2);

		JSONObject jsonObj = new JSONObject(proMap);
		map.put("properties", jsonObj);
		json = new JSONObject(map);
	    return json.toString();
	}
	/**
	 * 计算三角形的面积
	 */
	private double triangleArea(Point p1, Point p2, Point p3) {
		double area;
		// Shoelace formula: half the absolute cross-product sum. E.g. (0,0),(10,0),(0,10) gives
		// |100|/2 = 50, and collinear points give 0.
		area = Math.abs((double)(p1.x*p2.y + p2.x*p3.y + p3.x*p1.y - p2.x*p1.y - p3.x*p2.y - p1.x*p3.y)) / 2;
		return area;
	}
	
	/**
	 * Returns the zoomed screen position when MySet.rate exceeds 1, otherwise the stored Point
	 * itself. The setters store raw values, so while zoomed the getters and setters work in
	 * different coordinate spaces.
	 */
	public Point getFirstPoint() {
		return zoomTo(firstPoint);
	}
	/**
	 * Keeps the caller's Point object, which moveTo later changes in place.
	 */
	public void setFirstPoint(Point firstPoint) {
		this.firstPoint = firstPoint;
	}
	public Point getSecondPoint() {
		return  zoomTo(secondPoint);
	}
	public void setSecondPoint(Point secondPoint) {
		this.secondPoint = secondPoint;
	}
	public Point getThirdPoint() {
		return  zoomTo(thirdPoint);
	}
	public void setThirdPoint(Point thirdPoint) {
		this.thirdPoint = thirdPoint;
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
