/*
 * Freehand stroke shape. It keeps an ordered list of stored points, draws them as a smoothed
 * curve, hit-tests them, and converts them to and from a JSON object with id, type 6, color, pen
 * width and a points array. Points are stored unscaled. draw and the handle check in hitTest pass
 * them through zoomTo, while the stroke-body test compares the raw touch point with the raw stored
 * points. The point list also serves as the handle list, so handle numbers run from 1 to the point
 * count.
 */
package com.calvovel.im.common.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Region;

import com.calvovel.im.common.ConstantsChild;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Scrawl extends Shape {
	private Paint paint;
	/**
	 * Ordered stroke points in stored, unzoomed coordinates; each entry is also a 1-based handle.
	 */
	List<Point> arrayPoints;	//点集合
	List<Point> arrayPointsBack = new ArrayList<Point>();
	
	/**
	 * Rebuilt on each draw call that has at least two points; stays null until then.
	 */
	public Path path = null;
	private Path areaPath;
	private Region areaRegion = null;
	
	
	public Scrawl() {
		super();
		// With this flag false, Shape.drawTracker paints no handle squares for a stroke.
		enableHotTrack = false;
		arrayPoints = new ArrayList<Point>();
		setShapeType(6);
		// The recorded count is only a snapshot (0 here); the getHandCount override below reads
		// the live list size instead.
		setHandCount(this.arrayPoints.size());
	}

	public Scrawl(int x1, int y1, int x2, int y2) {
		super();
		enableHotTrack = false;
		this.arrayPoints = new ArrayList<Point>();
		arrayPoints.add(new Point(x1, y1));
		arrayPoints.add(new Point(x2, y2));
		setShapeType(6);
		setHandCount(this.arrayPoints.size());
	}
	public Scrawl(boolean valid, boolean modified) {
		super();
		enableHotTrack = false;
		this.arrayPoints = new ArrayList<Point>();
		setShapeType(6);
		setHandCount(this.arrayPoints.size());
	}
	
	/**
	 * Builds a smoothed path: each point is the control point of a quadratic segment that ends at
	 * the midpoint to the next point, and a final segment reaches the last point. E.g. zoomed
	 * points (0,0),(10,0),(20,10) give moveTo(0,0), quadTo(0,0,5,0), quadTo(10,0,15,5), then
	 * quadTo(20,10,20,10). Midpoints use integer division. The Paint from MySet.getPaint is
	 * restyled with this shape's color and width on every call.
	 */
	@Override
	public void draw(Canvas canvas) {
		paint = MySet.getPaint();
		paint.setColor(this.getColor());// 设置颜色
		paint.setStrokeWidth(this.getPenWidth());
		paint.setStrokeJoin(Paint.Join.ROUND); //设置连接方式 
		// With fewer than two points nothing is drawn; the final quadTo below relies on cEnd
		// having been set inside the loop.
		if(arrayPoints != null && arrayPoints.size() > 1){
			path = new Path();
			Point cStart = null;
			Point cEnd = null;
			for(int i = 0; i < arrayPoints.size(); i++) {			
				cStart = zoomTo(arrayPoints.get(i));
				if(i + 1 != arrayPoints.size()){
					cEnd = zoomTo(arrayPoints.get(i + 1));
					if(i == 0){
						path.moveTo(cStart.x, cStart.y);		// 设置路径起始点 
					}
					path.quadTo(cStart.x, cStart.y, (cStart.x + cEnd.x) / 2, (cStart.y + cEnd.y) /2);
				}
			}
			
			// After the loop cStart and cEnd both hold the last zoomed point, so the control point
			// equals the end and this segment is a straight run from the last midpoint.
			path.quadTo(cStart.x, cStart.y, cEnd.x, cEnd.y);		// 用二次贝塞尔曲线连到最后一个点
			
			if(path != null)
			{
				canvas.drawPath(path, paint);
			}
			
		}
		
	}
	
	/**
	 * Overrides the stored hand count so handles always follow the current list size.
	 */
	public int getHandCount() {
		return arrayPoints.size();
	}
	
	/**
	 * The copy gets a new list holding the same Point objects. Scrawl's own methods replace list
	 * entries rather than editing points, so moving one copy does not move the other.
	 */
	public Shape clone() {
		Scrawl scrawl = new Scrawl();
		for(int i=0;i<arrayPoints.size();i++){
			scrawl.arrayPoints.add(this.arrayPoints.get(i));
		}
		
		fillDrawObjectFields(scrawl);
		return scrawl;
	}
	
	/**
	 * Clamps the number into 1..size, so 0 or negatives give the first point and large numbers
	 * give the last; the list must not be empty.
	 */
	public Point getHandle(int handleNumber) {
		if (handleNumber < 1)
			handleNumber = 1;
		if (handleNumber > this.arrayPoints.size())
			handleNumber = this.arrayPoints.size();
		return this.arrayPoints.get(handleNumber -1);
	}

	/**
	 * 移动控制点
	 */
	public void moveHandleTo(Point point, int handleNumber) {
		// Uses the same clamping as getHandle; the given Point object itself is stored, not a
		// copy.
		if (handleNumber < 1)
			handleNumber = 1;
		if (handleNumber > this.arrayPoints.size()) {
			handleNumber = this.arrayPoints.size();
		}
		this.arrayPoints.set(handleNumber - 1, point);
	}
	
	/**
	 * 移动到新的位置
	 */
	public void moveTo(Point point) {
		// The argument is an offset, not a target. Each point is replaced by a new Point shifted
		// by point.x and point.y, e.g. (5,5) moved by (3,-2) becomes (8,3).
		int n = this.arrayPoints.size();
		for (int i = 0; i < n; i++) {
			int x = this.arrayPoints.get(i).x;
			int newX = point.x + x;
			int y = this.arrayPoints.get(i).y;
			int newY = point.y + y;
			
			Point newPoint = new Point(newX, newY);
			this.arrayPoints.set(i, newPoint);
		}
	}
	
	/**
	 * 把点添加到点集合中
	 */
	public void addPoint(Point point){
		this.arrayPoints.add(point);
	}
	
	/**
	 * Maps a stored point to screen coordinates only when MySet.rate exceeds 1: scale by rate
	 * times the axis scale, then subtract the origin. E.g. rate 2, widthScale 1, origin x 100 and
	 * x 80 give 160-100 = 60. At rate 1 or below the same object is returned.
	 */
	public Point zoomTo(Point point) {
		if(MySet.rate>1) {
			Point newPoint = new Point(point.x,point.y);
			newPoint.x = (int)(-MySet.originPoint.x + point.x * (MySet.rate * MySet.widthScale));
			newPoint.y = (int)(-MySet.originPoint.y + point.y * (MySet.rate * MySet.heightScale));
			point = newPoint;
		}
		return point;
	}
	
	public void earse() {
		
		super.earse();
	}
	
	/**
	 * Reads id, color (converted by ConstantsChild), penWidth and properties.points into this
	 * object, appending to any points already present, then returns a clone. A JSONException is
	 * printed and stops parsing where it happened; fields read before it stay set and a clone is
	 * still returned. The type key is not read.
	 */
	@Override
	public Object fromJSON(String jsonStr) {
		JSONArray jsonArray;
		JSONObject jsonObj = null;
		if (jsonStr != null && jsonStr != "") {
			try {
				jsonObj = new JSONObject(jsonStr);
				String jsonChildStr = null;
				JSONObject jsonChildObj = null;
				jsonStr = jsonObj.getString("color");
				this.id = jsonObj.getString("id");
				this.color = ConstantsChild.getIntColor4String(jsonStr);
				this.penWidth = jsonObj.getInt("penWidth");
				jsonStr = jsonObj.getString("properties");
				jsonObj = new JSONObject(jsonStr);
				
				jsonChildStr = jsonObj.getString("points");
				
				jsonArray = new JSONArray(jsonChildStr);
				if(jsonArray.length() > 0){
					for(int i=0;i < jsonArray.length();i++){
						jsonChildStr = jsonArray.get(i).toString();
						jsonChildObj = new JSONObject(jsonChildStr);
						Point point = new Point(jsonChildObj.getInt("x"), jsonChildObj.getInt("y"));
						// Recreates the list if it is null, so points can still be appended.
						if(this.arrayPoints == null){
							arrayPoints = new ArrayList<Point>();	
						}
						this.arrayPoints.add(point);
					}
				}
					
								
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
		}
		
		return this.clone();
	}
	
	/**
	 * Produces {id, type 6, color, penWidth, properties:{points:[{x,y},...]}} through Gson from
	 * nested maps; an empty stroke yields an empty points array. It writes the stored, unzoomed
	 * coordinates, the same form fromJSON reads.
	 */
	@Override
	public String toJSON() {
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("id", this.getId());
		map.put("type", 6);
		map.put("color", ConstantsChild.getStringColor4Int(this.color));
		map.put("penWidth", this.penWidth);
		
		Map<String, Object> proMap = new HashMap<String, Object>();
		Map<String, Object> chProMap = new HashMap<String, Object>();
		
		List<Object> pointMaps = new ArrayList<Object>();
		
		if(this.arrayPoints != null && this.arrayPoints.size() > 0){
			for(int i=0; i<this.arrayPoints.size(); i++){
				
				// A fresh map per point; reusing one map would make every array entry the same
				// object holding the last point.
				chProMap = new HashMap<String, Object>();
				chProMap.put("x", this.arrayPoints.get(i).x);
				chProMap.put("y", this.arrayPoints.get(i).y);
				pointMaps.add(chProMap);
				
			}
		}
		
		proMap.put("points", pointMaps);
		map.put("properties", proMap);
		Gson gson = new Gson();
		
	    return gson.toJson(map);
	}
	
	/**
	 * Returns a 1-based handle number when the shape is selected and the zoomed touch point falls
	 * in that handle's square, 0 when the raw point lies near the stroke, and -1 otherwise. Handle
	 * squares are mapped by getHandleRectangle and the touch point by zoomTo before they are
	 * compared.
	 */
	@Override
	public int hitTest(Point point) {
		int i=0;
		if (this.selected)
		{ 
			Point p = zoomTo(point);
			for (i=1; i<=this.getHandCount(); i++) {
				if (this.getHandleRectangle(i).contains(p.x, p.y))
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

	@Override
	public boolean isAcrossPoint(Point point) {
		return createObjects(point);
	}
	/**
	 * Tests each consecutive pair of points: their bounding box, grown by 8 on every side, must
	 * contain the point. E.g. (0,0) and (10,0) cover x -8..18 and y -8..8, so (5,6) hits and (5,9)
	 * misses. Fewer than two points always gives false. areaRegion is left as the last box tested,
	 * and areaPath as an empty path.
	 */
	protected boolean createObjects(Point point) {
		areaPath = new Path();
		Point p1 = new Point();
		Point p2 = new Point();
		for(int i = 0; i < this.arrayPoints.size(); i++) {			
			p1 = this.arrayPoints.get(i);
			if(i + 1 != this.arrayPoints.size()){
				p2 = this.arrayPoints.get(i + 1);

				areaRegion = new Region(Math.min(p1.x, p2.x) - 8, Math.min(p1.y, p2.y) - 8, Math.max(p1.x, p2.x) + 8, Math.max(p1.y, p2.y) + 8);
				if(areaRegion.contains(point.x, point.y))
					return true;
			}
		}
		
		return false;
	}

	public Path getAreaPath() {
		return areaPath;
	}

	public void setAreaPath(Path areaPath) {
		this.areaPath = areaPath;
	}

	public Region getAreaRegion() {
		return areaRegion;
	}

	public void setAreaRegion(Region areaRegion) {
		this.areaRegion = areaRegion;
	}
	
}
