/*
 * Common base for drawable shapes. It holds id, type, color, pen width, selection and
 * valid/modified flags, and supplies no-op or fixed-result defaults for drawing, hit testing,
 * moving, cloning and JSON that subclasses override. A new shape takes its color and width from
 * MySet at construction and gets an id of "S" plus the current time from Utils. Handles are
 * numbered 1 to getHandCount; getHandleRectangle turns each one into a screen square, and
 * drawTracker paints those squares for a selected shape.
 */
package com.calvovel.im.common.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.calvovel.im.common.draw.util.Utils;

public abstract class Shape {

	protected String id;
	/**
	 * Numeric type code set by subclasses, e.g. 3 for Triangle and 6 for Scrawl.
	 */
	protected int shapeType;
	protected int shapeIndex;
	protected int color;
	protected int penWidth;
	public boolean selected;
	/** 图形对象是否有效的标志 */
	public boolean valid=true;
	/** 图形对象是否被修改的标志 */
	public boolean modified=false;
	
	/**
	 * Read only by the base getHandCount; a subclass that overrides that method ignores this
	 * value.
	 */
	private int handCount;
	/**
	 * When false, drawTracker paints no handles even for a selected shape.
	 */
	protected boolean enableHotTrack;
	
	/**
	 * Captured from MySet once per instance at creation; initialize restores color and width from
	 * these.
	 */
	private int lastUsedColor = MySet.myFcolor;
	private int lastUsedPenWidth = MySet.width;
	
	public Shape()
	{
		valid=true;
		modified=false;
		id =  "S" + Utils.getCurrentTime();
		this.color = MySet.myFcolor;
		this.penWidth = MySet.width;
		this.enableHotTrack = true;
	}
	
	/**
	 * Same defaults as the no-argument constructor, except that the validity and modified flags
	 * come from the caller.
	 */
	public Shape(boolean valid, boolean modified) {
		super();
		id =  "S" + Utils.getCurrentTime();
		this.valid = valid;
		this.modified = modified;
		this.color = MySet.myFcolor;
		this.penWidth = MySet.width;
		this.enableHotTrack = true;
	}
	
	public void setId(String id){
		this.id = id;
	}
	
	public String getId(){
		return this.id;
	}
	
	public int getShapeIndex() {
		return shapeIndex;
	}

	public void setShapeIndex(int shapeIndex) {
		this.shapeIndex = shapeIndex;
	}
	
	public int getShapeType() {
		return shapeType;
	}

	public void setShapeType(int shapeType) {
		this.shapeType = shapeType;
	}
	
	public int getHandCount() {
		return handCount;
	}

	public void setHandCount(int handCount) {
		this.handCount = handCount;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
	
	public int getPenWidth() {
		return penWidth;
	}

	public void setPenWidth(int penWidth) {
		this.penWidth = penWidth;
	}
	
	public void draw(Canvas canvas){}
	
	public Point getHandle(int handLeNumber)
	{
		return new Point(0,0);
	}
	
	/**
	 * Builds an 18-pixel square around the handle, running from 8 before to 10 after the mapped
	 * point on each axis. The mapping is applied whatever MySet.rate is, unlike zoomTo, which
	 * skips it at rate 1 or below. E.g. rate 1, scale 1, origin (0,0) and handle (50,20) give
	 * (42,12)-(60,30).
	 */
	public Rect getHandleRectangle(int handleNumber) {
		Point p = getHandle(handleNumber);
		Rect handleRect = new Rect((int)(-MySet.originPoint.x+p.x*MySet.rate*MySet.widthScale -8.0),(int)(-MySet.originPoint.y+p.y*MySet.rate*MySet.heightScale -8.0), 
				(int)(-MySet.originPoint.x+p.x*MySet.rate*MySet.widthScale + 10.0), (int)(-MySet.originPoint.y+p.y*MySet.rate*MySet.heightScale + 10.0));
		return handleRect;
	}
	
	/**
	 * Paints one filled white square per handle, 1..getHandCount, only for a selected shape with
	 * hot tracking on; a new Paint is made for each square.
	 */
	public void drawTracker(Canvas canvas) {
		if (this.selected && enableHotTrack)
		{
			for (int i = 1; i <= this.getHandCount(); i ++) {
				Paint paint = new Paint();
				paint.setColor(Color.WHITE);// 设置白色
				paint.setStyle(Paint.Style.FILL);//设置实心
				canvas.drawRect(getHandleRectangle(i), paint);
			}
		}
	}
	
	/**
	 * Result convention used by the subclasses: a handle number from 1, 0 for a hit on the body,
	 * -1 for a miss. The base always misses.
	 */
	public int hitTest(Point point){
		return -1;
	}

	public boolean isAcrossPoint(Point point){
		return false;
	}
	public boolean intersectsWith(Rect rectangle){
		return false;
	}
	public boolean intersectsWith(RectF rectangle){
		return false;
	}
	
	/**
	 * Both subclasses treat the argument as an offset added to every point.
	 */
	public void moveTo(Point point) {}
	
	public void moveHandleTo(Point point, int handleNumber){}
	public void normalize(){}
	
	protected void initialize(){
		this.color = lastUsedColor;
		this.penWidth = lastUsedPenWidth;
	}
	
	/**
	 * Copies selection, color, pen width and id into a clone; valid, modified, shapeIndex and
	 * shapeType are not copied and keep the target's constructor values.
	 */
	protected void fillDrawObjectFields(Shape drawObject) {
		drawObject.selected = this.selected;
		drawObject.color = this.color;
		drawObject.penWidth = this.penWidth;
		drawObject.id = this.id;
	}
	/**
	 * The base returns null; concrete shapes return their own copy.
	 */
	protected Shape clone(){
		return null;
	}

	/**
	 * The path's bounds, rounded out, as the clip a shape's area region is set from.
	 */
	protected static Region boundsRegion(Path path) {
		RectF bounds = new RectF();
		path.computeBounds(bounds, true);
		Rect clip = new Rect();
		// roundOut widens the float box outward to whole pixels (floor left/top, ceil
		// right/bottom), so the clip covers the whole path.
		bounds.roundOut(clip);
		return new Region(clip);
	}
	
	public void setProperty(String pName, Object value) 
	{ 
	} 
	public Object getProperty(String pName) 
	{ 
		Object obj = null; 
		return obj; 
	}

	/**
	 * Identity unless MySet.rate exceeds 1; otherwise returns a new point scaled by rate and the
	 * axis scale and shifted by minus the origin.
	 */
	public Point zoomTo(Point point) {
		if(MySet.rate>1) {
			Point newPoint = new Point(point.x,point.y);
			newPoint.x = (int)(-MySet.originPoint.x + point.x * MySet.rate * MySet.widthScale); 
			newPoint.y = (int)(-MySet.originPoint.y + point.y * MySet.rate * MySet.heightScale);
			point = newPoint;
		}
		return point;
	}
	
	public void earse() {
		
	}
	
	/**
	 * Subclasses fill this object from the JSON text and return a clone; the base returns null.
	 */
	public Object fromJSON(String jsonStr){
		return null;
	}
	
	public String toJSON(){
		return null;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}
}
