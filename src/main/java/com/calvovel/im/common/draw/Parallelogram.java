/*
 * Keeps four corner points of a quadrilateral, draws it as four lines from first to second to
 * third to fourth and back, and offers eight drag handles: the four corners, then the midpoints of
 * the edges 1-2, 2-3, 3-4 and 4-1. The stored corners stay in unscaled coordinates. The corner
 * getters and handle hit testing pass points through zoomTo, which rescales only when MySet.rate
 * is above 1. Body hit testing, moving, handle dragging and JSON work on the raw stored corners.
 * intersectsWith rebuilds the outline Path and Region from the current corners on every call.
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

/**
 * 平形四边形
 *
 */
public class Parallelogram extends Shape {
    /**
     * 第一个点(starPoint)
     */
    private Point firstPoint=new Point();
    /**
     * 第二个点
     */
    private Point secondPoint=new Point();
    /**
     * 第三个点
     */
    private Point thirdPoint=new Point();
    /**
     * 第四个点(stopPoint)
     */
    private Point fourPoint=new Point();
    /**
     * 第一个点(starPoint)
     */
    private Point firstPointBack=new Point();
    /**
     * 第二个点
     */
    private Point secondPointBack= new Point();
    /**
     * 第三个点
     */
    private Point thirdPointBack = new Point();
    /**
     * 第四个点(stopPoint)
     */
    private Point fourPointBack = new Point();
    private Paint paint;
    private Path areaPath;
    private Region areaRegion = null;
    /**
     * Angle in degrees, set only by the angle constructor and read by parallelogramArea. Every
     * other constructor, and clone, leaves it at 0.
     */
    private int tan;

    /**
     * Leaves all four corners at (0,0) until the setters or fromJSON fill them; clone relies on
     * this and sets every corner afterwards.
     */
    public Parallelogram(){
        setHandCount(8);
        setShapeType(11);
    }
    /**
     * The two given points are opposite corners (first and third); the second and fourth corners
     * are derived from the angle.
     */
    public Parallelogram(int x1, int y1, int x2, int y2, int tan){
        this.setFirstPoint(new Point(x1,y1));
        this.setThirdPoint(new Point(x2,y2));
        this.tan=tan;
        getParalleloframePoint(x1,y1,x2,y2,tan);
        setHandCount(8);
        setShapeType(11);
    }

    /**
     * Takes all four corners in drawing order and stores the passed Point objects themselves; tan
     * stays 0.
     */
    public Parallelogram(int x1, int y1,int x2, int y2,int x3, int y3,int x4, int y4){
        this.setFirstPoint(new Point(x1,y1));
        this.setSecondPoint(new Point(x2,y2));
        this.setThirdPoint(new Point(x3,y3));
        this.setFourPoint(new Point(x4,y4));
        setHandCount(8);
        setShapeType(11);
    }
    /**
     * Places the corners at (0,0), (1,0), (0,1) and (1,1) and does not call setShapeType.
     */
    public Parallelogram(boolean valid, boolean modified){
        super(valid, modified);
        this.setFirstPoint(new Point(0,0));
        this.setSecondPoint(new Point(1,0));
        this.setThirdPoint(new Point(0,1));
        this.setFourPoint(new Point(1,1));
        setHandCount(8);
    }

    /**
     * 根据角度计算平形四边形第二点和第四点的坐标
     * @param x1 第一点x坐标
     * @param y1 第一点y坐标
     * @param x2 第三点x坐标
     * @param y2 第三点y坐标
     * @param tan 角度
     */
    private void getParalleloframePoint(int x1,int y1,int x2,int y2,int tan){
       // Multiplying by 0.017453293 turns degrees into radians. The horizontal offset is the
       // height divided by tan(angle). Example: (0,0) to (100,50) at 45 degrees gives an offset of
       // 50, so the second corner is (150,0) and the fourth is (-50,50). With equal y values the
       // division is 0/0, which is NaN, and the int cast gives 0.
       int x = (int)(x2+Math.abs(y2-y1)/Math.tan(tan*0.017453293));
       int x3 =(int)(x1-Math.abs(y2-y1)/Math.tan(tan*0.017453293));
       this.secondPoint.set(x,y1);
       this.fourPoint.set(x3,y2);
    }

    public void draw(Canvas g){
        // Takes the paint from MySet and recolours it before each draw, and keeps it in the field
        // so getPaint returns the last one used.
        paint = MySet.getPaint();
        paint.setColor(this.getColor());
        paint.setStrokeWidth(this.getPenWidth());
        // Each getter returns the zoomed position, so the lines are drawn in screen scale while
        // the stored corners stay unscaled.
        g.drawLine(this.getFirstPoint().x,this.getFirstPoint().y,this.getSecondPoint().x,this.getSecondPoint().y,paint);
        g.drawLine(this.getSecondPoint().x,this.getSecondPoint().y,this.getThirdPoint().x,this.getThirdPoint().y,paint);
        g.drawLine(this.getThirdPoint().x,this.getThirdPoint().y,this.getFourPoint().x,this.getFourPoint().y,paint);
        g.drawLine(this.getFourPoint().x,this.getFourPoint().y,this.getFirstPoint().x,this.getFirstPoint().y,paint);
    }
    /**
     * 获取指定Handle(调整点)的坐标
     * */
    public Point getHandle(int handLeNumber) {
        // Any number outside 1 to 8 falls back to the fourth corner.
        int x = fourPoint.x;
        int y = fourPoint.y;

        switch(handLeNumber) {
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
            case 5:
                // Handles 5 to 8 are edge midpoints rounded toward zero by integer division, e.g.
                // x values 3 and 4 give 3.
                x = (int)(secondPoint.x + firstPoint.x) / 2;
                y = (int)(secondPoint.y+firstPoint.y) / 2;
                break;
            case 6:
                x = (int)(thirdPoint.x + secondPoint.x) / 2;
                y = (int)(thirdPoint.y+secondPoint.y) / 2;
                break;
            case 7:
                x = (int)((thirdPoint.x + fourPoint.x)) / 2;
                y = (int)(thirdPoint.y+fourPoint.y) / 2;
                break;
            case 8:
                x = (int)((fourPoint.x + firstPoint.x)) / 2;
                y = (int)(fourPoint.y+firstPoint.y) / 2;
                break;
        }
        return new Point(x, y);
    }

    /**
     * 判断指定的点是否位于Handle处
     * */
    public int hitTest(Point point) {
        // Handles are only tested while the shape is selected. The point is zoomed first to match
        // the handle rectangles, and the lowest-numbered matching handle wins.
        if (this.selected) {
            Point newPoint = zoomTo(point);
            for (int i = 1; i <= this.getHandCount(); i++) {
                Rect rect   = this.getHandleRectangle(i);
                if (rect.contains(newPoint.x, newPoint.y))
                    return i;
            }
        }
        // Returns 0 for a hit on the body and -1 for a miss. The body test uses the point as
        // given, without zooming.
        return (pointInObject(point) ? 0 : -1);
    }

    /**
     * 判断指定的点是否位于对象上
     * */
    public boolean pointInObject(Point point) {
        return isInQuadrangle(point);
    }

    private boolean isInQuadrangle(Point point){
        // Splits the shape along the first-third diagonal into triangles 1-2-3 and 1-4-3. A point
        // on the diagonal or on an edge counts as inside.
        return isInTriangle(point,firstPoint,secondPoint,thirdPoint)?true:isInTriangle(point,firstPoint,fourPoint,thirdPoint);
    }

    private boolean isInTriangle(Point point,Point a,Point b,Point c){
        // A point lies in the triangle when the three triangles it forms with the edges add up to
        // the whole area. Example: triangle (0,0),(4,0),(0,4) has area 8, and point (1,1) gives
        // 2+4+2=8, so it is inside.
        double triangleArea = triangleArea(a,b,c);
        double pointTriangleArea = triangleArea(point,a,b);
        pointTriangleArea+=triangleArea(point,b,c);
        pointTriangleArea+=triangleArea(point,c,a);
        // Areas of integer points are multiples of 0.5, so any real difference is far above this
        // tolerance; it only absorbs rounding.
        double eplion=0.001;
        return Math.abs(triangleArea-pointTriangleArea)<eplion;
    }

    private double triangleArea(Point a,Point b,Point c){
        // Shoelace formula in int arithmetic, halved as a double; the absolute value makes the
        // corner order irrelevant.
        return Math.abs((a.x * b.y + b.x * c.y + c.x * a.y - b.x * a.y - c.x * b.y - a.x * c.y)/2.0);
    }

    /**
     * 移动图形对象
     * */
    public void moveTo(Point offset) {
        // Mutates the Point objects in place. Setters store caller Points by reference, so whoever
        // passed them in sees the shift too.
        firstPoint.x += offset.x;
        firstPoint.y += offset.y;
        secondPoint.x += offset.x;
        secondPoint.y += offset.y;
        thirdPoint.x += offset.x;
        thirdPoint.y += offset.y;
        fourPoint.x += offset.x;
        fourPoint.y += offset.y;
    }

    /**
     * 移动指定控制点的坐标(控制点)
     * */
    public void moveHandleTo(Point point, int handleNumber) {
        Point anchor = new Point();
        switch (handleNumber) {
            case 1:
                // Dragging the first corner moves the opposite (third) corner by the same distance
                // in the opposite direction. Example: first (0,0), third (10,10), drag to (2,3)
                // leaves third at (8,7). The dragged Point object itself then becomes the first
                // corner.
                int dX1 = Math.abs(point.x-firstPoint.x);
                int dY1 = Math.abs(point.y-firstPoint.y);
                if(point.x>firstPoint.x)thirdPoint.x-=dX1;else thirdPoint.x+=dX1;
                if(point.y>firstPoint.y)thirdPoint.y-=dY1;else thirdPoint.y+=dY1;
                firstPoint=point;
                break;
            case 2:
                int dX2 = Math.abs(point.x-secondPoint.x);
                int dY2 = Math.abs(point.y-secondPoint.y);
                if(point.x>secondPoint.x)fourPoint.x-=dX2;else fourPoint.x+=dX2;
                if(point.y>secondPoint.y)fourPoint.y-=dY2;else fourPoint.y+=dY2;
                secondPoint=point;
                break;
            case 3:
                int dX3 = Math.abs(point.x-thirdPoint.x);
                int dY3 = Math.abs(point.y-thirdPoint.y);
                if(point.x>thirdPoint.x)firstPoint.x-=dX3;else firstPoint.x+=dX3;
                if(point.y>thirdPoint.y)firstPoint.y-=dY3;else firstPoint.y +=dY3;
                thirdPoint=point;
                break;
            case 4:
                int dX4 = Math.abs(point.x-fourPoint.x);
                int dY4 = Math.abs(point.y-fourPoint.y);
                if(point.x>fourPoint.x)secondPoint.x-=dX4;else secondPoint.x+=dX4;
                if(point.y>fourPoint.y)secondPoint.y-=dY4;else secondPoint.y +=dY4;
                fourPoint=point;
                break;
            case 5:
                //判断移动点的Y轴距离并减去相对象素和点1,点2纵坐标相等
                int dY5 = Math.abs(point.y-firstPoint.y);
                if(point.y>firstPoint.y){firstPoint.y+=dY5;secondPoint.y+=dY5;}else{firstPoint.y-=dY5;secondPoint.y-=dY5;}
                break;
            case 6:
                //判断移动点到边2-3中点(控制点6)的X轴距离，如果移动点的坐标大于中点，那么点2和点3横坐标都将加上dY，否则减去dY
                int handle6X = getHandle(6).x;
                int dY6 = Math.abs(point.x - handle6X);
                if(point.x > handle6X){secondPoint.x+=dY6;thirdPoint.x+=dY6;}else{secondPoint.x -=dY6;thirdPoint.x -=dY6;}
                break;
            case 7:
                //判断移动点的Y轴距离并减去相对象素和点3,点4纵坐标相等
                int dY7 = Math.abs(point.y-thirdPoint.y);
                if(point.y>thirdPoint.y){thirdPoint.y+=dY7;fourPoint.y+=dY7;}else{thirdPoint.y-=dY7;fourPoint.y-=dY7;}
                break;
            case 8:
                //判断移动点到边4-1中点(控制点8)的X轴距离，如果移动点的坐标不大于中点，那么点4和点1横坐标减去dY，否则加上dY
                int handle8X = getHandle(8).x;
                int dY8 = Math.abs(point.x - handle8X);
                if(point.x > handle8X){firstPoint.x += dY8;fourPoint.x += dY8;}else{firstPoint.x -= dY8;fourPoint.x -= dY8;}
                break;
            default:
                break;
        }
    }

    /**
     * 克隆并返回当前对象
     */
    public Shape  clone() {
        // The copy holds its own copies of the corners.
        Parallelogram drawParallelogram = new Parallelogram();     //返回一个新的对象
        drawParallelogram.setFirstPoint(new Point(this.firstPoint));
        drawParallelogram.setSecondPoint(new Point(this.secondPoint));
        drawParallelogram.setThirdPoint(new Point(this.thirdPoint));
        drawParallelogram.setFourPoint(new Point(this.fourPoint));
        // tan is not copied, so the copy's tan is 0.
        fillDrawObjectFields(drawParallelogram);     //更新当前对象字段属性
        return drawParallelogram;
    }

    /**
     * 对图形对象进行缩放处理，这里主要为自适应所做
     * @param point 当前点
     */
    public Point zoomTo(Point point){
        // Only rates above 1 rescale: x becomes x*rate*widthScale minus originPoint.x, and
        // likewise for y. Example: rate 2, widthScale 1, origin x 10, point x 30 gives 50.
        // Otherwise the same Point object is returned, not a copy.
        if(MySet.rate>1){
            Point tpoint=new Point(point.x,point.y);
            int x = (int)(-MySet.originPoint.x+point.x*(MySet.rate*MySet.widthScale));
            int y = (int)(-MySet.originPoint.y+point.y*(MySet.rate*MySet.heightScale));
            tpoint.x=x;
            tpoint.y=y;
            point = tpoint;
        }
        return point;
    }

    public boolean intersectsWith(Rect rect){
        createObjects();
        // Region.op returns true when the resulting intersection is non-empty.
        return new Region(rect).op(areaRegion, Region.Op.INTERSECT);
    }

    /**
     * The closed outline first, second, third, fourth, clipped to its bounds.
     */
    private void createObjects(){
        // Built from the raw, unzoomed corners and rebuilt on every call, so it always matches the
        // current corners.
        areaPath = null;
        areaRegion = null;
        areaPath = new Path();
        areaPath.moveTo(firstPoint.x, firstPoint.y);
        areaPath.lineTo(secondPoint.x, secondPoint.y);
        areaPath.lineTo(thirdPoint.x, thirdPoint.y);
        areaPath.lineTo(fourPoint.x, fourPoint.y);
        areaPath.close();
        areaRegion = new Region();
        areaRegion.setPath(areaPath, boundsRegion(areaPath));
    }

    /**
     * 删除图形对象时先调用本方法
     */
    public void earse(){
        super.earse();
    }

    @Override
    public Object fromJSON(String json) {
        JSONObject obj = null;
        try {
            // Fresh Points keep Point objects shared through setters from being overwritten. On a
            // JSONException the stack trace is printed, fields parsed so far keep their values,
            // corners not yet read stay (0,0), and a clone is still returned.
            firstPoint = new Point();
            secondPoint  = new Point();
            thirdPoint  = new Point();
            fourPoint = new Point();
            //总数据处理
            obj = new JSONObject(json);
            String jColor = obj.getString("color");
            this.id = obj.getString("id");
            this.color = ConstantsChild.getIntColor4String(jColor);
            this.penWidth = obj.getInt("penWidth");
            // The properties value and each of p1 to p4 are read as strings and parsed again as
            // separate JSON objects, matching the nesting toJSON writes.
            String s = obj.getString("properties");
            //子层数据处理
            JSONObject chJSON = new JSONObject(s);
            //json对象p1
            String chjsonstr = chJSON.getString("p1");
            JSONObject chjjson = new JSONObject(chjsonstr);
            this.firstPoint.x = chjjson.getInt("x");
            this.firstPoint.y = chjjson.getInt("y");
            //json对象p2
            chjsonstr = chJSON.getString("p2");
            JSONObject chjjsonP2 = new JSONObject(chjsonstr);
            this.secondPoint.x = chjjsonP2.getInt("x");
            this.secondPoint.y = chjjsonP2.getInt("y");
            //json对象p3
            chjsonstr = chJSON.getString("p3");
            JSONObject chjjsonP3 = new JSONObject(chjsonstr);
            this.thirdPoint.x = chjjsonP3.getInt("x");
            this.thirdPoint.y = chjjsonP3.getInt("y");
            //json对象p4
            chjsonstr = chJSON.getString("p4");
            JSONObject chjjsonP4 = new JSONObject(chjsonstr);
            this.fourPoint.x = chjjsonP4.getInt("x");
            this.fourPoint.y = chjjsonP4.getInt("y");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The returned clone holds copies of these points.
        return this.clone();
    }

    @Override
    public String toJSON() {
        //总数据处理
        Map<String,Object> sp = new HashMap<String,Object>();
        sp.put("id",this.getId());
        // Writes the same type value the constructors pass to setShapeType.
        sp.put("type",11);
        sp.put("color", ConstantsChild.getStringColor4Int(this.color));
        sp.put("penWidth",this.penWidth);

        //子层数据处理
        Map<String,Object> cp = new HashMap<String,Object>();
        //json对象p1
        Map<String,Object> chP1 = new HashMap<String,Object>();
        // Writes the raw stored corners, not the zoomed ones, so fromJSON restores them unchanged.
        chP1.put("x",this.firstPoint.x);
        chP1.put("y",this.firstPoint.y);
        JSONObject chJSONP1 = new JSONObject(chP1);
        cp.put("p1",chJSONP1);
        //json对象p2
        Map<String,Object> chP2 = new HashMap<String,Object>();
        chP2.put("x",this.secondPoint.x);
        chP2.put("y",this.secondPoint.y);
        JSONObject chJSONP2 = new JSONObject(chP2);
        cp.put("p2",chJSONP2);
        //json对象p3
        Map<String,Object> chP3 = new HashMap<String,Object>();
        chP3.put("x",this.thirdPoint.x);
        chP3.put("y",this.thirdPoint.y);
        JSONObject chJSONP3 = new JSONObject(chP3);
        cp.put("p3",chJSONP3);
        //json对象p4
        Map<String,Object> chP4 = new HashMap<String,Object>();
        chP4.put("x",this.fourPoint.x);
        chP4.put("y",this.fourPoint.y);
        JSONObject chJSONP4 = new JSONObject(chP4);
        cp.put("p4",chJSONP4);

        JSONObject childJSON = new JSONObject(cp);
        sp.put("properties",childJSON);
        JSONObject fatherJSON = new JSONObject(sp);
        return fatherJSON.toString();
    }

    private double parallelogramArea(Point start, Point end,Point start1, Point end1){
       // Multiplies the horizontal span of the first pair by the vertical span of the second pair
       // and by the sine of tan in degrees. Example: spans 100 and 50 at 30 degrees give about
       // 2500. When tan is 0 the result is 0.
       return (Math.abs(end.x-start.x))*(Math.abs(end1.y-start1.y))*Math.sin(tan*0.017453293);
    }


    //=========get set===========
    public Point getFirstPoint() {
        // When rate is 1 or less this returns the stored Point itself, so changing the result
        // changes the shape.
        return zoomTo(firstPoint);
    }

    public void setFirstPoint(Point firstPoint) {
        this.firstPoint = firstPoint;
    }

    public Point getSecondPoint() {
        return zoomTo(secondPoint);
    }

    public void setSecondPoint(Point secondPoint) {
        this.secondPoint = secondPoint;
    }

    public Point getThirdPoint() {
        return zoomTo(thirdPoint);
    }

    public void setThirdPoint(Point thirdPoint) {
        this.thirdPoint = thirdPoint;
    }

    public Point getFourPoint() {
        return zoomTo(fourPoint);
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

    public Paint getPaint(){
        return paint;
    }

    public void setPaint(Paint paint){this.paint=paint;}

    public Region getAreaRegion() {
        return areaRegion;
    }

    public void setAreaRegion(Region areaRegion) {
        this.areaRegion = areaRegion;
    }
}
