/*
 * A custom Android View that acts as a drawing board: it paints a background (a static bitmap
 * shared by every board, or a solid color), then a BackImage, then the shapes in a GraphicsList.
 * Touch events go to whichever Tool sits at index activeTool in a fixed tool array. When a gesture
 * ends, the shapes it produced are posted after a short delay, turned into Command JSON and handed
 * to the outgoing message thread's handler. Each constructor calls initialize first, so the tools,
 * the shape list and the board id exist before any draw or touch. Pen color, width, zoom rate and
 * view origin live in static MySet fields that all boards share.
 */
package com.calvovel.im.common.draw;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.calvovel.im.common.ConstantsChild;
import com.calvovel.im.common.draw.util.GraphicsList;
import com.calvovel.im.common.draw.util.Tool;
import com.calvovel.im.common.draw.util.ToolCircle;
import com.calvovel.im.common.draw.util.ToolCoordinate;
import com.calvovel.im.common.draw.util.ToolEraser;
import com.calvovel.im.common.draw.util.ToolLadder;
import com.calvovel.im.common.draw.util.ToolLine;
import com.calvovel.im.common.draw.util.ToolParellelogram;
import com.calvovel.im.common.draw.util.ToolPointer;
import com.calvovel.im.common.draw.util.ToolRectangle;
import com.calvovel.im.common.draw.util.ToolScrawl;
import com.calvovel.im.common.draw.util.ToolTriangle;
import com.calvovel.im.common.draw.util.ToolView;
import com.calvovel.im.common.draw.util.Utils;
import com.calvovel.im.common.handler.InMsgThread;
import com.calvovel.im.common.handler.OutMsgThread;
import com.calvovel.im.common.room.Command;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 画板
 *
 */
public class DrawBoard extends View {
    /**
     * Holds the last resource id passed to setmBackGroundDrawable; zero or negative means no
     * bitmap is decoded.
     */
    public static int mDrawablId;
	/**
	 * Static, so one bitmap serves every DrawBoard; when it is non-null, onDraw paints it at the
	 * top-left corner instead of filling with mBackGroundColor.
	 */
	public static Bitmap mBackground ;
    private Bitmap mBitmap;
    public int mBackGroundColor = PaintConstants.DEFAULT.BACKGROUND_COLOR;
    public OutMsgThread outMsgThread;
    public InMsgThread inMsgThread;
    public Handler handler;
    /**
     * Touch handling indexes tools[activeTool] directly, so this must name a slot filled in
     * initialize (1–9, 11 or 12); an empty slot such as 10 or 13 is null there.
     */
    public int activeTool; // 当前活动工具，1：直线；2：矩形；3：三角形；4：圆形；5：坐标系
    public GraphicsList graphicsList;		// 图形集合
    /**
     * Fifteen slots, of which 0, 10, 13 and 14 stay null.
     */
    private Tool[] tools;	// 工具集合
    /**
     * Used only to delay sending the shapes after touch-up; it does no message handling of its
     * own.
     */
    private Handler mHandler;
    // 画板模式
    public enum DrawBoardModeEnum { edit, view };
    public DrawBoardModeEnum drawMode = DrawBoardModeEnum.edit;

    public BackImage backImage;

    public int colorName;//设置画笔颜色 
    public int penWidth;//设置画笔粗细

    /**
     * Stays -1 when the single-argument constructor is used.
     */
    private int boardIndex;
    private String boardId;
    private Date createTime;

    public String getBoardId() {
        return boardId;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public DrawBoard(Context context) {
        super(context);
        initialize();
        this.boardIndex = -1;
    }

    public DrawBoard(Context context, int drawIndex) {
        super (context);
        initialize ();
        this.boardIndex = drawIndex;
    }
    public DrawBoard(Context context, int drawIndex,Handler handler) {
        super (context);
        initialize ();
        this.boardIndex = drawIndex;
        this.handler=handler;
    }
    /**
     * @return the mBackGroundColor
     */
    public int getmBackGroundColor() {
        return mBackGroundColor;
    }
    /**
     * @param mBackGroundColor the mBackGroundColor to set
     */
    public void setmBackGroundColor(int mBackGroundColor) {
        this.mBackGroundColor = mBackGroundColor;
    }

    /**
     * The old shared bitmap is recycled before it is replaced, and this affects every board at
     * once. A positive drawId decodes that resource. Any other value leaves mBackground null, so
     * onDraw falls back to the background color.
     */
    public static void setmBackGroundDrawable(Context context,int drawId) {
    	mDrawablId = drawId;
        if (mBackground !=null) {
        	mBackground.recycle();
        	mBackground = null;
        }
        if(mDrawablId>0){
        	Resources res = context.getResources();
        	mBackground = BitmapFactory.decodeResource(res, drawId);
        }
    }

    /**
     * @return the 画笔颜色 
     */
    public int getColorName() {
        return colorName;
    }
    /**
     * 设置画笔颜色 
     */
    public void setColorName(int colorName) {
    	// The color is also written to a static MySet field, so the setting is global rather than
    	// per board.
    	MySet.myFcolor=colorName;
        this.colorName = colorName;
    }
    
    /**
     * @return the 画笔粗细
     */
    public int getPenWidth() {
        return penWidth;
    }
    /**
     * 设置画笔粗细
     */
    public void setPenWidth(int penWidth) {
    	// As with color, the width is mirrored into static MySet state.
    	MySet.width=penWidth;
        this.penWidth = penWidth;
    }
    
    /**
     * @return the tools
     */
    public Tool[] getTools() {
        return tools;
    }
    /**
     * @param tools the tools to set
     */
    public void setTools(Tool[] tools) {
        this.tools = tools;
    }
    /**
     * @return the backImage
     */
    public BackImage getBackImage() {
        return backImage;
    }
    /**
     * @param backImage the backImage to set
     */
    public void setBackImage(BackImage backImage) {
        // A null argument is replaced by a fresh BackImage built from MySet.imagePicPath, so
        // backImage is never left null. The redraw is scheduled 200 ms later through
        // postInvalidateDelayed, which may be called from any thread.
        if (backImage == null)
            this.backImage = new BackImage (MySet.imagePicPath);
        else
            this.backImage = backImage;
        this.postInvalidateDelayed(200);
    }

    public void initialize() {
        // Index 9 is ToolView, so a new board starts in the view tool rather than a drawing tool.
        activeTool = 9;
        graphicsList = new GraphicsList();
        tools = new Tool [15];
        tools[1] = new ToolLine ();
        tools [7] = new ToolPointer ();
        tools[2] = new ToolRectangle ();
        tools[4] = new ToolCircle ();
        tools[3] = new ToolTriangle ();
        tools[5] = new ToolCoordinate ();
        tools[6] = new ToolScrawl ();
        tools[8] = new ToolEraser ();
        tools[9] = new ToolView ();
        tools[11]=new ToolParellelogram ();
        tools[12]=new ToolLadder ();
        backImage = new BackImage (MySet.imagePicPath);
        createTime = new Date();
        // The default id is "S" plus the current time; fromJSON may overwrite it later.
        boardId = "S"+Utils.getCurrentTime();
        // A Handler made without a Looper argument binds to the thread that runs initialize. Its
        // handleMessage adds nothing; the handler only serves postDelayed.
        this.mHandler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
    }

    @Override
            // 基本绘图步骤
    protected void onDraw(Canvas canvas) {
        // Layer order matters: background first, then the back image, then the shapes on top, so
        // shapes are never covered.
        super.onDraw(canvas);

        // 要点2、画板属性改变后在onDraw中画
        if(mBackground!=null){
        	canvas.drawBitmap(mBackground, 0f, 0f, null);
        }
        else{
        	canvas.drawColor(mBackGroundColor);
        }

        backImage.draw(canvas);
        if (graphicsList != null)
            graphicsList.draw(canvas);

    }

    /**
     * Paints the same three layers as onDraw onto a canvas the caller supplies, for example one
     * wrapping a Bitmap to capture the board.
     */
    public void getBitmap(Canvas canvas) {


        if(mBackground!=null){
            canvas.drawBitmap(mBackground, 0f, 0f, null);
        }
        else{
            canvas.drawColor(mBackGroundColor);
        }

        backImage.draw(canvas);
        if (graphicsList != null)
            graphicsList.draw(canvas);

    }



    // 基本绘图过程
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only down, up and move are routed; every other action is ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDown (event);
                break;
            case MotionEvent.ACTION_UP:
                touchUp (event);
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove (event);
                break;
            default:
                break;
        }
        // Returning true consumes the gesture, so the later MOVE and UP events keep arriving at
        // this view.
        return true; // 表示事件已经识别出来另外做处理
    }

    public void touchDown(MotionEvent event) {
        // In view mode, touches do not reach the active tool.
        if (drawMode == DrawBoardModeEnum.edit)
            tools[activeTool].onTouchDown (this, event);
    }

    public void touchMove(MotionEvent event) {
        if (drawMode == DrawBoardModeEnum.edit)
            tools[activeTool].onTouchMove (this, event);
    }

    public void touchUp(MotionEvent event) {
        // The tool returns the shapes this gesture created or changed, which may be null or empty.
        List<Shape> shape = tools[activeTool].onTouchUp (this, event);
        if (drawMode == DrawBoardModeEnum.edit)
        {
            if (shape!=null&&shape.size() > 0&&MySet.drawFullFlag) {
                boolean clickDrawMenuFlag = MySet.clickDrawMenuFlag;
            }

            // The one-shot shape tools hand control back to the pointer through changeActiveTool.
            // Scrawl (6) stays active so that several strokes can be drawn in a row.
            if (activeTool != 6)
                changeActiveTool (activeTool);
            else {
                activeTool = 6;
            }

            // SendThread is a Runnable, not a new thread: after 50 ms its run executes on the
            // thread that owns mHandler.
            mHandler.postDelayed(new SendThread(shape),50);
        }
    }
    /**
     * Keeps the shape list captured at touch-up until the delayed send runs.
     */
    class SendThread implements Runnable{
        List<Shape> mShape ;

        public SendThread(List<Shape> shape) {
            mShape = shape;
        }

        @Override
        public void run() {
           sendMessage(mShape);
        }
    }

    public void zoomTo(short rate, Point focuse) {

    }

    /**
     * With zoom rate r and base width W, origin.x is kept within [W − W·r, 0]. For example, with
     * W=800 and r=2, an origin of -100 and delta.x=50 gives -50, while delta.x=200 would give 100
     * and is clamped to 0. The y axis works the same way with baseHeight, and the shapes are then
     * shifted by the raw delta.
     */
    public void moveTo(Point delta) {
        if (MySet.originPoint.x + delta.x * (MySet.rate - 1) > 0)
            MySet.originPoint.x = 0;
        else if (MySet.originPoint.x + delta.x * (MySet.rate - 1) < -(MySet.rate - 1) * MySet.baseWidth)
            MySet.originPoint.x = MySet.baseWidth - MySet.baseWidth * MySet.rate;
        else
            MySet.originPoint.x += delta.x * (MySet.rate - 1);

        if (MySet.originPoint.y + delta.y * (MySet.rate - 1) > 0)
            MySet.originPoint.y = 0;
        else if (MySet.originPoint.y + delta.y * (MySet.rate - 1) < -(MySet.rate - 1) * MySet.baseHeight)
            MySet.originPoint.y = MySet.baseHeight - MySet.baseHeight * MySet.rate;
        else
            MySet.originPoint.y += delta.y * (MySet.rate - 1);

        if (graphicsList != null) {
            graphicsList.moveTo(delta);
        }
    }

    public DrawBoardModeEnum switchMode(DrawBoardModeEnum mode) {
        return DrawBoardModeEnum.edit;
    }

    /**
     * Builds a new list holding the same Shape objects whose hitTest returns a value of 0 or more;
     * it is empty when nothing is hit.
     */
    public GraphicsList findShapesAtPoint(Point point) {
        GraphicsList shapes = new GraphicsList ();
        for (int i = 0; i < graphicsList.getDrawList().size(); i ++){
            List<Shape> aa=graphicsList.getDrawList();
            if (aa.get(i).hitTest(point) >= 0){
                Shape s = aa.get(i);
                shapes.add(s);
            }
        }
        return shapes;
    }

    public void clear() {
    }

    public DrawBoard loadFromLocal(int phoneNum)	{
        DrawBoard y = null;
        return y;

    }
    /**
     * 保存
     *
     */
    public void saveToLocal(final int phoneNum) {

    }

    //发送图元信息
    public void sendMessage(List<Shape> shape) {
        // When no outgoing thread is set or it is not alive, the shapes are dropped without
        // sending.
        if (outMsgThread != null && outMsgThread.isAlive()) {

            if (shape!=null&&shape.size()>0)
            {

                for(Shape shape1:shape)
                {
                    if (shape1!=null)
                    {
                        // Each non-null shape becomes its own Command carrying the paint type,
                        // this board's id, the shape type, the shape's JSON and the operation
                        // time.
                        Command ct = new Command();
                        ct.setType(ConstantsChild.COMMAND_TYPE_PAINT);
                        ct.setBoardId(this.getBoardId());
                        ct.setObjectType(shape1.getShapeType());
                        ct.setObjectJSON(shape1.toJSON().toString());
                        ct.setOperTime(ConstantsChild.getCurrentTime());
                        //如果是修改图元，则会给他的图元的索引值
                        if (shape1.isModified())
                        {
                            ct.setObjectIndex(shape1.getShapeIndex());
                            if (!shape1.isValid())
                                ct.setOperType(ConstantsChild.OPERTYPE_DEL);//删除图元
                            else
                                ct.setOperType(ConstantsChild.OPERTYPE_MODI);//修改图元
                        }
                        else //新添加图元
                        {
                            ct.setObjectIndex(0);
                            ct.setOperType(ConstantsChild.OPERTYPE_ADD);//添加图元
                        }
                        ct.setSaved(false);
                        Message message = new Message();
                        // The command travels as JSON in message.obj to the outgoing thread's
                        // handler, one message per shape.
                        message.obj=Command.toJSON(ct);
                        Log.e("======>",""+message.obj);
                        outMsgThread.getOutMsgotherHandler().sendMessage(message);

                    }

                }


            }

        }
    }

    /**
     * Shape tools 1–5, 11 and 12 switch to 7 (the pointer); for example, changeActiveTool(4) sets
     * activeTool to 7. Other values, such as 6, 8 or 9, leave activeTool unchanged.
     */
    public void changeActiveTool(int currenttool) {
        switch (currenttool)
        {
            case 1://直线
            case 2://矩形
            case 3://三角
            case 4://圆形
            case 5://坐标系
            case 11://平行四边形
            case 12://梯形
                activeTool = 7;
                break;
            default:
                break;
        }
    }

    public void setBoardIndex(int boardIndex) {
        this.boardIndex = boardIndex;
    }

    public int getBoardIndex() {
        return boardIndex;
    }


    public DrawBoard fromJSON(String json) {
        try {
            JSONObject obj = new JSONObject(json);

            // The id is assigned before the time is read, so a missing "createtime" key still
            // leaves the new id in place.
            this.boardId = obj.getString("id");
            String time = obj.getString("createtime");

            // This pattern matches toJSON, so the output of toJSON can be read back here. A parse
            // failure is only printed, and createTime keeps its previous value.
            SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd.HH:mm:ss.SSS");
            try {
                this.createTime = d.parse(time);
            } catch (ParseException e1) {

                e1.printStackTrace();
            }

        } catch (JSONException e2) {

            e2.printStackTrace();
        }

        // The receiver itself is returned, for chaining, even when parsing failed.
        return this;
    }

    public String toJSON() {
        Map<String, Object> results=new HashMap<String, Object>();
        results.put ("id", this.getBoardId());
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd.HH:mm:ss.SSS");

        // createTime must be non-null here; initialize always sets it, and fromJSON only replaces
        // it with a parsed value.
        results.put ("createtime", d.format(this.getCreateTime()));

        JSONObject obj=new JSONObject( results );

        return obj.toString();
    }

    /**
     * Recycles both bitmaps held by the BackImage; drawing that BackImage afterwards would use
     * recycled bitmaps. The shared static background is left untouched.
     */
    public void recycleBitmap() {
        if (getBackImage().getMatrixBitmap() != null)
        {
            getBackImage().getMatrixBitmap().recycle();
        }
        if (getBackImage().getBitmap() != null)
        {
            getBackImage().getBitmap().recycle();
        }
    }
}
