/*
 * A custom View that shows one bitmap fitted inside a padded frame, lets the user pan, pinch-zoom
 * and double-tap-zoom it, and lets them draw or erase strokes on a transparent overlay, then
 * export both as a PNG. The status field picks the touch handler and what onDraw adds on top of
 * the picture: resize mode adds a dimmed border around the frame, graffiti mode adds the overlay
 * bitmap. A single Matrix maps the source bitmap into the view, while totalScale tracks its
 * accumulated scale next to originalScale, the fitted scale. setImageBitmap only flags the new
 * bitmap; fitting and overlay creation happen lazily in the next onDraw, once width and height are
 * known.
 */
package com.dalnebex.callteacher.widget.graffitiwall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Region.Op;
import android.graphics.RegionIterator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

public class GraffitiWall extends View{

    /**
     * NONE, DRAG and ZOOM are values of mtMode, while MULTITOUCH, GRAFFITI and PICTURE_VIEW are
     * values of status; DRAG and MULTITOUCH share the value 1 but are never compared across
     * fields.
     */
    private static final int NONE = 0;
    // 拖拽
    private static final int DRAG = 1;
    // 缩放
    private static final int ZOOM = 2;
    //多点触屏
    private static final int MULTITOUCH = 1;
    //	画图状态
    private static final int GRAFFITI = 2;
    //	图片显示状态
    private static final int PICTURE_VIEW = 3;

    public enum GFMode{
        PENCIL,ERASER
    }

    /**
     * Pixel gap from each view edge to the inner frame; initial fitting, release snapping,
     * complete() and the dimmed border all derive the frame from it.
     */
    private int FRAME_PADDING = 60;						//涂鸦幅的宽高边距
    private final int ERASER_SIZE = 20;                 //橡皮擦的大小
    private Bitmap sourceBitmap;						//源图片
    private final float MAX_SCALE = 4f;					//最大缩放比例
    private final float MIN_SCALE = 0.5f;				//最小缩放比例
    private boolean needInitBitmap = true;				//是否需要初始化图片，加载新图片时为true
    private Paint rectPaint;
    private Paint interPaint;
    private int width;
    private int height;
    /**
     * 3 is PICTURE_VIEW, so touches pan and zoom until a mode method is called.
     */
    private int status = 3;								//初始为读取图片状态
    private GestureDetector mDetector;
    /**
     * Last accepted point of the current stroke; it is the control point of the next quad segment
     * and the centre of the eraser square.
     */
    private PointF graffitiPoint = new PointF();
    private RectF eraserRect = new RectF();

    /*********************************************************/
    private Path pencilPath;
    private Paint mPaint;
    private final float TOUCH_TOLERANCE = 4;
    private GFMode gfMode = GFMode.PENCIL;
    /**
     * Overlay the size of the view that holds strokes in view coordinates, so they do not follow
     * later matrix changes; recreated on every initBitmap, which discards earlier strokes.
     */
    private Bitmap pathBitmap = null;
    private Canvas pathCanvans = null;
    private Paint eraserPaint = null;

    /*******************************************/
    private int mtMode = 0;
    private PointF fingerStartPoint = new PointF();
    private PointF fingersCenterPoint = new PointF();
    private float lastDistance = 0;
    /**
     * Source bounds in bitmap coordinates; mapping it through matrix gives the picture's on-screen
     * rectangle for hit tests and snapping.
     */
    private RectF bitmapRectF = new RectF();
    /**
     * Scale chosen by initBitmap's fit; double tap toggles between this and twice this.
     */
    private float originalScale = 1.0f;
    /**
     * Product of every scale posted to matrix since initBitmap; MAX_SCALE and MIN_SCALE are
     * checked against it.
     */
    private float totalScale = 1.0f;

    private Matrix matrix = new Matrix();

    public GraffitiWall(Context context) {
        super(context);
        init(context);
    }

    public GraffitiWall(Context context,AttributeSet attrs) {
        super(context,attrs);
        init(context);
    }

    public GraffitiWall(Context context, AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
        init(context);
    }

//	---------------------------view 接口---------------------------

    /**
     * 根据要求调整图片位置
     */
    public void clipPicture(){
        // The overlay is cleared because strokes are in view coordinates and would no longer line
        // up once the picture is moved or zoomed.
        status = MULTITOUCH;
        resetGraffiti();
        invalidate();
    }

    /**
     * 完成调整、涂鸦，经身图片调整为退出裁剪时的位置
     */
    public void complete(){
        // Only acts in resize mode; it scales the picture about the view centre by the ratio of
        // view size to frame size, so the content framed by the border now spans the whole view,
        // then switches to pencil drawing.
        if(status == MULTITOUCH){
            RectF rect = new RectF();
            matrix.mapRect(rect, bitmapRectF);
            int targetWidth = width - FRAME_PADDING * 2;
            int targetHeight = height - FRAME_PADDING * 2;

            // Example: width 720 and FRAME_PADDING 60 give 720 / 600 = 1.2; when the picture fills
            // the frame width but not its height, that width ratio is used.
            float ww = (float)width / (float)(width - FRAME_PADDING * 2);
            float hh = (float)height / (float)(height - FRAME_PADDING * 2);
            float scale = 1;
            if(rect.width() >= targetWidth && rect.height() < targetHeight){
                scale = ww;
            }else if(rect.width() < targetWidth && rect.height() >= targetHeight){
                scale = hh;
            }else if(rect.width() < targetWidth && rect.height() < targetHeight){
                // When the picture is smaller than the frame on both axes the larger ratio is
                // used, when it is at least as big on both the smaller one; totalScale is not
                // clamped to MAX_SCALE here.
                scale = Math.max(ww, hh);
            }else{
                scale = Math.min(ww, hh);
            }
            matrix.postScale(scale, scale,
                    width / 2,
                    height / 2);
            totalScale *= scale;
            graffitiPicture(GFMode.PENCIL);
        }
    }

    /**
     * 保存到图片
     * @param path 保存路径
     * @return 保存后的路径，失败时为null
     */
    public String bulidBitmap(String path){
        String filePath = null;
        // Returns null in PICTURE_VIEW or when writing fails; otherwise composes the picture
        // through the matrix on white, then the overlay at the origin, at view size.
        if(status != PICTURE_VIEW){
            Bitmap bmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
            Canvas canvans = new Canvas(bmp);
            canvans.drawColor(Color.WHITE);
            canvans.drawBitmap(sourceBitmap, matrix, null);
            canvans.drawBitmap(pathBitmap, 0, 0, null);
            if(TextUtils.isEmpty(path)){
                // With no path given, the file name is the current time in milliseconds with a
                // .png suffix.
                path = "/mnt/sdcard/" + System.currentTimeMillis() + ".png";
            }
            if(writeFile(bmp, new File(path))){
                filePath = path;
            }
        }
        return filePath;
    }

    private boolean writeFile(Bitmap bmp, File file) {
        boolean succeed = false;
        // Writing is skipped, giving false, when the parent directory does not already exist;
        // success means no exception was thrown, as the compress result itself is not checked.
        if(bmp != null && file.getParentFile().exists()){
            FileOutputStream fos = null;
            try{
                fos = new FileOutputStream(file);
                bmp.compress(CompressFormat.PNG, 100, fos);
                succeed = true;
            }catch (Exception e) {
                e.printStackTrace();
            }finally{
                if(fos != null){
                    try {
                        // A failure while closing is swallowed so that it cannot change the result
                        // already decided.
                        fos.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return succeed;
    }

    /**
     * 涂鸦
     * @param mode 涂鸦模式（画笔或橡皮擦）
     */
    public void graffitiPicture(GFMode mode){
        // The overlay is not cleared here, so strokes from an earlier pencil or eraser session
        // stay.
        status = GRAFFITI;
        gfMode = mode;
        invalidate();
    }

    /**
     * 设置要显示/编辑的图片
     * @param sourceBitmap 要显示的图片，为null时忽略
     */
    public void setImageBitmap(Bitmap sourceBitmap){
        // A null argument keeps the current bitmap; no invalidate is issued, so the new picture
        // appears on the next draw, which also refits it.
        if(sourceBitmap != null){
            this.sourceBitmap = sourceBitmap;
            needInitBitmap = true;
        }
    }


    /***************************************VIEW 相关******************************************/

    public boolean onTouchEvent(MotionEvent event) {
        // Both MULTITOUCH and PICTURE_VIEW pan and zoom; only GRAFFITI routes touches to stroke
        // drawing.
        if(status == MULTITOUCH){
            return multiTouchEvent(event);
        }else if(status == GRAFFITI){
            return graffitiTouchEvent(event);
        }else{
            return multiTouchEvent(event);
        }
    }

    private void init(Context context) {
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Style.FILL);
        rectPaint.setColor(Color.BLACK);
        // Semi-transparent black used to dim the border outside the frame.
        rectPaint.setAlpha(200);

        // White outline paint shared by the frame border and the eraser cursor square.
        interPaint = new Paint();
        interPaint.setAntiAlias(true);
        interPaint.setStyle(Style.STROKE);
        interPaint.setStrokeWidth(2f);
        interPaint.setColor(Color.WHITE);

        mDetector = new GestureDetector(context, new SimpleOnGestureListener(){

            public boolean onDoubleTap(MotionEvent e) {
                // Double tap zooms only in the viewing and resize modes and only when the tap
                // lands on the picture; scaling is about the tap point, so the picture is not
                // re-centred.
                if(status == MULTITOUCH || status == PICTURE_VIEW){
                    RectF rect = new RectF();
                    matrix.mapRect(rect, bitmapRectF);
                    if(rect.contains(e.getX(), e.getY())){
                        float curTotalScale = totalScale / originalScale;
                        // Example: originalScale 0.5 and totalScale 0.5 give ratio 1, so the
                        // factor is 0.5 / 0.5 * 2 = 2 and totalScale becomes 1.0; a second tap
                        // sees ratio 2, which is not above 2, so the factor 0.5 / 1 brings it back
                        // to 0.5.
                        if(curTotalScale > MAX_SCALE /2 || curTotalScale == 1){
                            matrix.postScale(originalScale / totalScale * 2, originalScale / totalScale * 2,
                                    e.getX(), e.getY());
                            totalScale = originalScale * 2;
                        }else{
                            matrix.postScale(originalScale / totalScale, originalScale / totalScale,
                                    e.getX(), e.getY());
                            totalScale = originalScale;
                        }
                        invalidate();
                    }
                }
                return true;
            }
        });

        pencilPath = new Path();
        eraserPaint = new Paint();
        eraserPaint.setAntiAlias(true);
        eraserPaint.setDither(true);
        eraserPaint.setColor(0xFFFF0000);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.SQUARE);
        eraserPaint.setStrokeWidth(10);
        // DST_OUT removes overlay pixels wherever this paint draws, using only its alpha, so the
        // red colour does not show.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        //	画笔
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFFFF0000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(6);

    }

    protected void onLayout(boolean changed, int l,int t,int r,int b){
        super.onLayout(changed, l, t, r, b);
        // onMeasure sets width and height too; this keeps them in step with the size actually laid
        // out.
        if(changed){
            width = this.getWidth();
            height = this.getHeight();
        }
    }

    private void initBitmap() {
        if(sourceBitmap != null){
            // Resets matrix and scale so the fit starts from the bitmap's own coordinates; it
            // needs width and height to be known, which is why it runs from onDraw.
            matrix.reset();
            totalScale = 1;
            int width = this.width - FRAME_PADDING * 2;
            int height = this.height - FRAME_PADDING * 2;
            int sourceWidth = sourceBitmap.getWidth();
            int sourceHeight = sourceBitmap.getHeight();
            bitmapRectF.set(0, 0, sourceWidth, sourceHeight);

            // Portrait sources are turned 90 degrees about the origin, which puts them at negative
            // x, and the translate by the new width shifts them back; dimensions are swapped so
            // the fitting below treats them as landscape.
            if(sourceHeight > sourceWidth){
                matrix.postRotate(90);
                int temp = sourceWidth;
                sourceWidth = sourceHeight;
                sourceHeight = temp;
                matrix.postTranslate(sourceWidth, 0);
            }


            // Fitting has four cases: fits in the frame, which just centres; only the width
            // overflows, which scales to the frame width; only the height overflows, which scales
            // to the frame height; both overflow, which takes the smaller ratio.
            if(sourceWidth <= width && sourceHeight <= height){
                float moveX = (float)(this.width - sourceWidth) / 2;
                float moveY = (float)(this.height - sourceHeight) / 2;
                matrix.postTranslate(moveX, moveY);
            }else if(sourceHeight < height){
                float s = (float)width / (float)sourceWidth;
                matrix.postScale(s, s);
                totalScale *= s;
                float moveX = (float)(this.width - sourceWidth * s) / 2;
                float moveY = (float)(this.height - sourceHeight * s) / 2;
                matrix.postTranslate(moveX, moveY);
            }else if(sourceWidth < width){
                float s = (float)height / (float) sourceHeight ;
                matrix.postScale(s, s);
                totalScale *= s;
                float moveX = (float)(this.width - sourceWidth * s) / 2;
                float moveY = (float)(this.height - sourceHeight * s) / 2;
                matrix.postTranslate(moveX, moveY);
            }else{
                // Example: a 720 x 520 view gives a 600 x 400 frame; a 1200 x 600 source gives sw
                // 0.5 and sh about 0.667, so 0.5 is used, the picture becomes 600 x 300 and is
                // offset by 60 horizontally and 110 vertically to centre it.
                float sw = (float)width / (float)sourceWidth;
                float sh = (float)height / (float)sourceHeight;
                if(sw > sh){
                    matrix.postScale(sh, sh);
                    totalScale *= sh;
                    float moveX = (float)(this.width - sourceWidth * sh) / 2;
                    float moveY = (float)(this.height - sourceHeight * sh) / 2;
                    matrix.postTranslate(moveX, moveY);
                }else{
                    matrix.postScale(sw, sw);
                    totalScale *= sw;
                    float moveX = (float)(this.width - sourceWidth * sw) / 2;
                    float moveY = (float)(this.height - sourceHeight * sw) / 2;
                    matrix.postTranslate(moveX, moveY);
                }
            }
            originalScale = totalScale;
            // The overlay matches the whole view, not the frame, so strokes can fall outside the
            // picture.
            pathBitmap = Bitmap.createBitmap(this.width, this.height, Config.ARGB_4444);
            pathCanvans = new Canvas(pathBitmap);
            pathCanvans.drawColor(Color.TRANSPARENT);
            needInitBitmap = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = getMeasuredLength(widthMeasureSpec, true);
        height = getMeasuredLength(heightMeasureSpec, false);
        setMeasuredDimension(width, height);
    }

    private int getMeasuredLength(int widthOrHeight, boolean b) {
        int specMode = MeasureSpec.getMode(widthOrHeight);
        int specSize = MeasureSpec.getSize(widthOrHeight);
        int size = 0;
        int padding = b ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        // EXACTLY and AT_MOST both take the offered size; only an unspecified spec falls back to
        // 800 wide or 400 high plus padding.
        if(specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST){
            size = specSize;
        }else{
            size = padding + (b ? 800 : 400);
        }
        return size;
    }

    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        // Initialisation is deferred to the first draw after a new bitmap, when the view size is
        // known.
        if(needInitBitmap){
            initBitmap();
        }
        // The picture is drawn before the border or overlay so those appear on top of it.
        drawResourcePic(canvas);
        if(status == MULTITOUCH){
            drawPicResizeFrame(canvas);
        }else if(status == GRAFFITI){
            canvas.drawBitmap(pathBitmap, 0, 0, null);
        }
    }

    /**
     * 重设涂鸦面板
     */
    private void resetGraffiti() {
        // CLEAR mode wipes every overlay pixel to transparent; the null check covers calls made
        // before any bitmap was initialised.
        if(pathCanvans != null){
            pathCanvans.drawColor(Color.TRANSPARENT, Mode.CLEAR);
            pencilPath.reset();
        }
    }

    private boolean graffitiTouchEvent(MotionEvent event) {
        Path mPath = pencilPath;
        // The whole current path is redrawn onto the overlay on every event, so it accumulates
        // segments from DOWN until UP resets it.
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float y = event.getY();
                mPath.reset();
                mPath.moveTo(x, y);
                graffitiPoint.set(x, y);
                setEraserRect(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                float mx = event.getX();
                float my = event.getY();
                float dx = Math.abs(mx - graffitiPoint.x);
                float dy = Math.abs(my - graffitiPoint.y);
                // Movement under TOUCH_TOLERANCE on both axes is ignored; otherwise the previous
                // point becomes the control point and the midpoint the end, giving a smoothed
                // curve.
                if(dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                    mPath.quadTo(graffitiPoint.x, graffitiPoint.y, (graffitiPoint.x + mx)/2, (graffitiPoint.y + my)/2);
                    graffitiPoint.set(mx, my);
                }
                break;
            case MotionEvent.ACTION_UP:
                mPath.lineTo(graffitiPoint.x, graffitiPoint.y);
                // After this reset the path is empty, so the drawing step below paints nothing new
                // for the UP event.
                mPath.reset();
                break;
        }
        if(gfMode == GFMode.ERASER){
            pathCanvans.drawPath(mPath, eraserPaint);
            // Each move first erases the previous eraser square, which also removes the outline
            // cursor drawn there, then moves the square to the current point.
            if(event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP){
                pathCanvans.drawRect(eraserRect, eraserPaint);
                setEraserRect(graffitiPoint.x, graffitiPoint.y);
            }
            // The white outline is drawn into the overlay itself as a cursor and is erased again
            // by the next event's square.
            if(event.getAction() != MotionEvent.ACTION_UP){
                interPaint.setStrokeWidth(2);
                interPaint.setColor(0xFFFFFFFF);
                pathCanvans.drawRect(eraserRect, interPaint);
            }
        }else if(gfMode == GFMode.PENCIL){
            pathCanvans.drawPath(mPath, mPaint);
        }
        invalidate();
        return true;
    }

    private void setEraserRect(float x, float y) {
        // The square is ERASER_SIZE plus 4, that is 24 pixels; at (100, 100) it spans 88 to 112 on
        // both axes.
        float rectWidth = ERASER_SIZE + 4;
        float rectHeight = ERASER_SIZE + 4;
        eraserRect.set(x - rectWidth / 2, y - rectHeight / 2, rectWidth / 2 + x, rectHeight / 2 + y);
    }

    private boolean multiTouchEvent(MotionEvent event) {
        switch(event.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                // A single finger starts a drag measured from this point.
                fingerStartPoint.set(event.getX(), event.getY());
                mtMode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mtMode = ZOOM;
                // The pinch centre is fixed here and reused as the pivot for all zoom steps until
                // the gesture changes.
                fingersCenterPoint = centerPointBetweenFingers(event);
                lastDistance = distanceBetweenFingers(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Zoom moves may overshoot the limits, so when a finger lifts the scale is pulled
                // back into range about the pinch centre; for example totalScale 0.4 gives factor
                // 0.5 / 0.4 = 1.25, ending at 0.5.
                if(totalScale > MAX_SCALE || totalScale < MIN_SCALE){
                    // 当第二个手指抬起时判断缩放的倍数
                    float maxScale;
                    if(totalScale > MAX_SCALE){
                        maxScale = MAX_SCALE / totalScale;
                    }else{
                        maxScale = MIN_SCALE / totalScale;
                    }
                    matrix.postScale(maxScale, maxScale,fingersCenterPoint.x,
                            fingersCenterPoint.y);
                    totalScale *= maxScale;
                    invalidate();
                }
                //	第二个手指抬起时设置第一个手指的相应地址以方便拖拽
                fingerStartPoint.set(event.getX(0), event.getY(0));
                mtMode = DRAG;
                break;
            case MotionEvent.ACTION_UP: {
                // On release the picture is snapped to the frame, using its rectangle from before
                // any of these translations: an axis no larger than the frame is centred in the
                // view, and a larger axis has any gap between picture edge and frame edge closed.
                RectF rect = new RectF();
                matrix.mapRect(rect, bitmapRectF);
                int targetWidth = width - FRAME_PADDING * 2;
                int targetHeight = height - FRAME_PADDING * 2;
                if(rect.width() <= targetWidth){							//判断宽
                    float moveX = width / 2f - rect.centerX();
                    matrix.postTranslate(moveX, 0);
                }
                if(rect.height() <= targetHeight){							//判断高
                    float moveY = height / 2f - rect.centerY();
                    matrix.postTranslate(0, moveY);
                }
                if(rect.width() > targetWidth){
                    // Example: with the picture wider than the frame and its left edge at 100, it
                    // moves left by 40 to sit on the 60-pixel frame edge.
                    if(rect.left > FRAME_PADDING){
                        matrix.postTranslate(FRAME_PADDING - rect.left, 0);
                    }else if(rect.right < width - FRAME_PADDING){
                        matrix.postTranslate(width - FRAME_PADDING - rect.right, 0);
                    }
                }
                if(rect.height() > targetHeight){
                    if(rect.top > FRAME_PADDING){
                        matrix.postTranslate(0, FRAME_PADDING - rect.top);
                    }else if(rect.bottom < height - FRAME_PADDING){
                        matrix.postTranslate(0, height - FRAME_PADDING - rect.bottom);
                    }
                }
                invalidate();
                mtMode = NONE;
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if(mtMode == DRAG){
                    //拖拽
                    float dxFlag = event.getX() - fingerStartPoint.x;
                    float dyFlag = event.getY() - fingerStartPoint.y;
                    matrix.postTranslate(dxFlag, dyFlag);
                    fingerStartPoint.set(event.getX(), event.getY());
                }else if(mtMode == ZOOM){
                    float distance = distanceBetweenFingers(event);
                    // Distances of 5 pixels or less are skipped, which also keeps a near-zero
                    // value from becoming lastDistance and later a divisor.
                    if(distance > 5){
                        RectF rect = new RectF();
                        matrix.mapRect(rect, bitmapRectF);
                        if(rect.contains(fingersCenterPoint.x, fingersCenterPoint.y)){
                            // The step factor is relative to the previous event's distance, and
                            // lastDistance is updated even if the step is rejected below.
                            float scale = distance / lastDistance;
                            lastDistance = distance;
                            float scaleTotal = totalScale * scale;
                            // Scales down to 0.6 times MIN_SCALE are allowed during the pinch;
                            // releasing a finger then restores MIN_SCALE.
                            if (scaleTotal <= MAX_SCALE && scaleTotal > MIN_SCALE * 0.6f) {
                                matrix.postScale(scale, scale, fingersCenterPoint.x,
                                        fingersCenterPoint.y);
                                totalScale = scaleTotal;
                            }
                        }
                    }
                }
                invalidate();
                break;
            default:
                break;
        }
        // Every event also reaches the gesture detector, so double taps are recognised in both
        // pan-and-zoom modes.
        mDetector.onTouchEvent(event);			//给手势检测器接收区域触摸事件来处理
        return true;
    }

    /**
     * 计算两个手指间的距离
     */
    private float distanceBetweenFingers(MotionEvent event){
        // Uses pointer indices 0 and 1, so the event must carry at least two pointers.
        float disX = Math.abs(event.getX(0) - event.getX(1));
        float disY = Math.abs(event.getY(0) - event.getY(1));
        return (float) Math.sqrt(disX * disX + disY * disY);
    }

    /**
     * 计算两个手指间的中间点
     */
    private PointF centerPointBetweenFingers(MotionEvent event){
        float xPoint0 = event.getX(0);
        float yPoint0 = event.getY(0);
        float xPoint1 = event.getX(1);
        float yPoint1 = event.getY(1);
        PointF centerPoint = new PointF();
        centerPoint.set((xPoint0 + xPoint1) / 2, (yPoint0 + yPoint1) / 2);
        return centerPoint;
    }

    private void drawResourcePic(Canvas canvas) {
        if(sourceBitmap != null){
            canvas.drawBitmap(sourceBitmap, matrix, null);
        }
    }

    /**
     * 绘制调整幅
     * @param canvas
     */
    private void drawPicResizeFrame(Canvas canvas) {
        Rect rect = new Rect();
        rect.set(0, 0, width, height);
        Rect interRect = new Rect();
        interRect.set(FRAME_PADDING, FRAME_PADDING, width - FRAME_PADDING, height - FRAME_PADDING);
        Region rg = new Region();
        rg.set(rect);
        // XOR of the full view and the inner frame leaves only the border ring, which a Region
        // stores as several rectangles, so they are filled one by one.
        rg.op(interRect, Op.XOR);
        RegionIterator iter = new RegionIterator(rg);
        Rect r = new Rect();
        while (iter.next(r)) {
            canvas.drawRect(r, rectPaint);
        }
        // The shared outline paint is set again because the eraser cursor also changes it.
        interPaint.setStrokeWidth(2f);
        interPaint.setColor(Color.WHITE);
        canvas.drawRect(interRect, interPaint);
    }

}
