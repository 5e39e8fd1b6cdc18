/*
 * Keeps an axis-aligned rectangle as a RectF in unscaled coordinates and scales it through zoomTo
 * for drawing and handle hit testing. Eight handles run clockwise from the top-left corner,
 * alternating corners and edge midpoints. Dragging a handle rewrites edges through setRect and can
 * leave left past right, which normalize undoes by swapping. Body hit testing and intersection
 * rebuild an integer Region from the current edges on each call.
 */
package com.calvovel.im.common.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.calvovel.im.common.ConstantsChild;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Rectangle extends Shape {

	/**
	 * Null after the no-argument constructor until setRect or fromJSON assigns it; moveTo,
	 * getHandle, toJSON and moveHandleTo dereference it.
	 */
	public RectF rect;                                	//定义RectF对象，用于保存矩形坐标和大小

	public Paint paint;     							//缓存对象，避免重复创建对象
	public Region areaRegion;
	public RectF rectBack = new RectF();

	public Rectangle()
	{
	    setHandCount(8);		//初始状态需要8个控制点定位
		setShapeType(2);
	}

	/* 构造方法 */
	public Rectangle(int x1, int y1, int width,int height){
		setHandCount(8);		//初始状态需要8个控制点定位
		rect = new RectF();
		rect.left = x1;
		rect.top = y1;
		rect.right = x1 + width;
		rect.bottom = y1 + height;
		setShapeType(2);
	}

	public Region getAreaRegion() {
		return areaRegion;
	}

	public void setAreaRegion(Region areaRegion) {
		this.areaRegion = areaRegion;
	}

	public RectF getRect() {
		return zoomTo(rect);
	}

	public void setRect(RectF rect) {
		this.rect = rect;
	}

	/**
	 * The last two arguments are stored directly as right and bottom, which is how moveHandleTo
	 * passes them. This writes into the existing RectF.
	 */
	protected void setRect(int x,int y,int width,int height){
		rect.top=y;
		rect.left=x;
		rect.right=width;
		rect.bottom=height;
	}

	/**
	 * 对图形对象进行缩放处理，这里主要为自适应所做
	 * @param rect 当前矩形
	 */
	public RectF zoomTo(RectF rect){
		// Each edge is scaled like a point and truncated to a whole value; with a rate of 1 or
		// less the same RectF is returned.
		if(MySet.rate>1){
			RectF trect = new RectF();
			trect.left = (int)(-MySet.originPoint.x+rect.left*MySet.rate*MySet.widthScale);
			trect.top = (int)(-MySet.originPoint.y+rect.top*MySet.rate*MySet.heightScale);
			trect.right = (int)(-MySet.originPoint.x+rect.right*MySet.rate*MySet.widthScale);
			trect.bottom = (int)(-MySet.originPoint.y+rect.bottom*MySet.rate*MySet.heightScale);
			rect = trect;
		}
		return rect;
	}

	/* 从JSON字符串恢复对象
	 */
	public Object fromJSON(String json){
		JSONObject obj = null;
		try {
			rect = new RectF();
			//总数据处理
			obj = new JSONObject(json);
			String jColor = obj.getString("color");
			this.id = obj.getString("id");
			this.color = ConstantsChild.getIntColor4String(jColor);
			this.penWidth = obj.getInt("penWidth");
			String s = obj.getString("properties");
			//子层数据处理
			JSONObject chJSON = new JSONObject(s);
			//json对象base
			String chjsonstr = chJSON.getString("base");
			JSONObject chjjson = new JSONObject(chjsonstr);
			this.rect.left = chjjson.getInt("x");
			this.rect.top = chjjson.getInt("y");
			// Width and height are siblings of base inside properties, so the properties string is
			// parsed a second time. Example: base (10,20), width 30, height 40 gives edges 10, 20,
			// 40, 60.
			JSONObject chjjson1 = new JSONObject(s);
			this.rect.right = chjjson1.getInt("width")+(int)this.rect.left;
			this.rect.bottom = chjjson1.getInt("height")+(int)this.rect.top;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this.clone();
	}

	/* 输出对象为JSON字符串
	 */
	public String toJSON(){
		//总数据处理
		Map<String,Object> sp = new HashMap<String,Object>();
		sp.put("id",this.getId());
		sp.put("type", 2);
		sp.put("color", ConstantsChild.getStringColor4Int(this.color));
		sp.put("penWidth",this.penWidth);

		//子层数据处理
		Map<String,Object> cp = new HashMap<String,Object>();
		//json对象base
		Map<String,Object> chbase = new HashMap<String,Object>();
		chbase.put("x",(int)this.rect.left);
		chbase.put("y",(int)this.rect.top);
		JSONObject chJSONbase = new JSONObject(chbase);
		cp.put("base",chJSONbase);
		// Width is a float (right minus truncated left), e.g. right 40.0 and left 10 give 30.0.
		cp.put("width",this.rect.right-(int)this.rect.left);
		cp.put("height",this.rect.bottom-(int)this.rect.top);

		JSONObject childJSON = new JSONObject(cp);
		sp.put("properties",childJSON);
		JSONObject fatherJSON = new JSONObject(sp);
		return fatherJSON.toString();
	}

	/**
	 * 移动图形对象
	 * */
	public void moveTo(Point offset) {
		super.moveTo(offset);
		rect.left += offset.x;
		rect.top += offset.y;
		rect.right += offset.x;
		rect.bottom += offset.y;
	}

	/* 创建原有对象的副本
	 */
	public Shape clone() {
		Rectangle drawRectangle = new Rectangle();
		// Unlike the corners of Parallelogram, the selected flag is copied too; a null rect stays
		// null.
		drawRectangle.setRect(this.rect == null ? null : new RectF(this.rect));
		drawRectangle.selected = this.selected;
		fillDrawObjectFields(drawRectangle);      //拷贝用户设置参数
		return drawRectangle;
	}

	public void draw(Canvas g){
		super.draw(g);
		paint = MySet.getPaint();
		paint.setColor(this.getColor());
		paint.setStrokeWidth(this.getPenWidth());
		g.drawRect(getRect(),paint);
	}

	public Point getHandle(int handLeNumber){
		// Midpoints use integer division, e.g. left 10 and right 45 give 27.
		int xCenter = (int) ((int) rect.left+rect.right) / 2;
		int yCenter = (int) ((int) rect.top+rect.bottom) / 2;
		// Numbers outside 1 to 8 fall back to the top-left corner.
		int x = (int)rect.left;       //初始化为最左上方点的坐标
		int y = (int)rect.top;

		switch(handLeNumber) {
			case 1:
				x = (int)rect.left;
				y = (int)rect.top;
				break;
			case 2:
				x = xCenter;
				y = (int)rect.top;
				break;
			case 3:
				x = (int)rect.right;
				y = (int)rect.top;
				break;
			case 4:
				x = (int)rect.right;
				y = yCenter;
				break;
			case 5:
				x = (int)rect.right;
				y = (int)rect.bottom;
				break;
			case 6:
				x = xCenter;
				y = (int)rect.bottom;
				break;
			case 7:
				x = (int)rect.left;
				y = (int)rect.bottom;
				break;
			case 8:
				x = (int)rect.left;
				y = yCenter;
				break;
		}
		return new Point(x,y);
	}

	public int hitTest(Point point) {
		if (selected) {
			// Only selected shapes test handles, against the zoomed point; a body hit returns 0, a
			// miss -1.
			Point newPoint = zoomTo(point);
			for (int i = 1; i <= getHandCount(); i ++) {
				Rect rect = getHandleRectangle(i);
				if (rect.contains(newPoint.x, newPoint.y))
					return i;
			}
		}
		return (pointInObject(point) ? 0 : -1);
	}

	public boolean pointInObject(Point point) {
		createObjects();
		return areaRegion.contains(point.x, point.y);
	}

	public boolean intersectsWith(Rect rectangle) {
		createObjects();
		// The cached region is copied first so the intersection does not overwrite it; op returns
		// true when the result is non-empty.
		return new Region(areaRegion).op(rectangle, Region.Op.INTERSECT);
	}

	public void moveHandleTo(Point point, int handleNumber) {
		int left = (int)rect.left;
		int top = (int)rect.top;
		int right = (int)rect.right;
		int bottom = (int)rect.bottom;

		// Each handle moves only the edges it sits on. Dragging past the opposite edge, e.g.
		// handle 5 to x 5 with left 10, leaves right below left until normalize.
		switch(handleNumber) {
			case 1: left = point.x; top = point.y; break;
			case 2: top = point.y;break;
			case 3: right = point.x; top = point.y;break;
			case 4: right = point.x; break;
			case 5: right = point.x; bottom = point.y; break;
			case 6: bottom = point.y;break;
			case 7: left = point.x; bottom = point.y; break;
			case 8: left = point.x; break;
		}
		setRect(left, top, right, bottom);
	}

	public void normalize() {
		super.normalize();
		// Replaces rect with a new RectF whose edges are truncated to integers.
		rect = getNormalizedRectangle(this.rect);
	}


	/**重新整定矩形的大小
	 * @param x1,y1
	 * @param x2,y2
	 */
	public static RectF getNormalizedRectangle(int x1, int y1, int x2,
											   int y2) {
		int tmp = 0;
		// Swaps each inverted pair, e.g. (50,10,20,30) becomes (20,10,50,30).
		if (x2 < x1) {
			tmp = x2;
			x2 = x1;
			x1 = tmp;
		}
		if (y2 < y1) {
			tmp = y2;
			y2 = y1;
			y1 = tmp;
		}
		return new RectF(x1, y1, x2, y2);
	}

	/**重新调整矩形大小接口
	 * 用于框选时调用
	 */
	public static RectF getNormalizedRectangle(Point point1, Point point2) {
		return getNormalizedRectangle(point1.x, point1.y, point2.x, point2.y);
	}

	/* 重新调整已存在的矩形大小
	 */
	public static RectF getNormalizedRectangle(RectF r){
		return getNormalizedRectangle((int)r.left, (int)r.top, (int)r.right, (int)r.bottom);
	}

	public void createObjects(){
		// Rebuilt from truncated unscaled edges, so body tests compare against raw coordinates.
		areaRegion = new Region((int) rect.left, (int) rect.top,
				(int) rect.right, (int) rect.bottom);
	}
}
