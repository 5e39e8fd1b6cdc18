/*
 * Manages two popups over a parent view and routes update requests through a Handler. The
 * constructor inflates both layouts: the quick-select popup is shown at once, anchored to parView,
 * while the rectangle popup is only built. upDate_BackView and upDate_MainView put a request code
 * in arg1 and an id in what, then post the message to mHandler. handlerRunnable takes a message of
 * that form and dispatches it on arg1 to one of two private methods.
 */
package com.calvovel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.dalnebex.callteacher.mobile.R;

public class QuickSelectedBoard {

    private static final String LAYOUT_INFLATER_SERVICE = Context.LAYOUT_INFLATER_SERVICE;

    private Paint mPaint;

    private Canvas mCanvas;

    private Context context;

    private PopupWindow quickSelectPop;

    private View backView;

    private View viewLeftTop;

    private View viewLeftBottom;

    private View viewRightTop;

    private View viewRightBottom;

    private PopupWindow recDrawPop;

    private View mRecView;

    private Handler mHandler;

    private View parView;

    private static final int UPDATE_SELECTED_BACK_VIEW_MSG = 8;

    private static final int UPDATE_MAIN_BACK_VIEW_MSG = 9;

    /**
     * parView is assigned before init_Resource because showAtLocation anchors on it, so the view
     * needs a window token when the constructor runs.
     */
    public QuickSelectedBoard(Context context, View paview, Handler mHandler) {
        super();
        this.context = context;
        this.mHandler = mHandler;
        parView = paview;
        init_Resource();
    }

    /**
     * 初始化资源
     */
    public void init_Resource() {
        LayoutInflater micInflate = (LayoutInflater) context
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        System.out.println("0");
        backView = micInflate.inflate(R.layout.quick_selected_item, null);

        System.out.println("0-0");
        quickSelectPop = new PopupWindow(backView,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        System.out.println("0-1");
        // Places the popup at the left edge of the parent's window, offset 10 pixels in x and y.
        quickSelectPop.showAtLocation(parView, Gravity.LEFT, 10,
                10);

        System.out.println("0-2");
        quickSelectPop.setOutsideTouchable(true);

        System.out.println("0");

        System.out.println("1");
        mRecView = micInflate.inflate(R.layout.quick_rec_item, null);
        recDrawPop = new PopupWindow(mRecView,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        recDrawPop.setOutsideTouchable(true);

        System.out.println("2");

    }

    /**
     * 初始化控件的OnClick事件的监听
     */
    public void init_Listeners() {
        View.OnClickListener quickSelectView_listen = new View.OnClickListener() {
            public void onClick(View v) {
                // 暂无处理
            }
        };

        // The four corner views must be assigned before this is called; the shared listener does
        // nothing on click.
        viewLeftTop.setOnClickListener(quickSelectView_listen);
        viewLeftBottom.setOnClickListener(quickSelectView_listen);
        viewRightTop.setOnClickListener(quickSelectView_listen);
        viewRightBottom.setOnClickListener(quickSelectView_listen);
    }

    protected void draw_Square(int id) {
        // Sends a main-view update request (arg1 9) carrying the id.
        upDate_MainView(id);
    }

    /**
     * 更新不同的背景图
     *
     * @param paview
     *            记得一定要给parView赋值了
     */
    public void upDate_BackView(int id, View paview) {
        // parView is replaced before the message is queued.
        parView = paview;
        Message m = new Message();
        m.arg1 = UPDATE_SELECTED_BACK_VIEW_MSG;
        m.what = id;
        // sendMessage only queues the message, so the handler processes it later on its looper's
        // thread, not inside this call.
        mHandler.sendMessage(m);
    }

    /**
     * 更新主画面的View的变化
     */
    public void upDate_MainView(int id) {
        Message m = new Message();
        m.arg1 = UPDATE_MAIN_BACK_VIEW_MSG;
        m.what = id;
        mHandler.sendMessage(m);
    }

    /**
     * @param msg
     *            arg1 作为switchCase的区分，what 作为参数传递
     */
    public void handlerRunnable(Message msg) {
        int temp = msg.what;
        // An arg1 that is neither 8 nor 9 is ignored.
        switch (msg.arg1) {
            case UPDATE_SELECTED_BACK_VIEW_MSG:
                selected_Recorse_BackView(temp);
                break;
            case UPDATE_MAIN_BACK_VIEW_MSG:
                selected_Update_BoardScale(temp);
                break;
            default:
                break;
        }
    }

    private void selected_Recorse_BackView(int id) {

    }

    private void selected_Update_BoardScale(int id) {

    }

    /**
     * Draws a green rectangle from (sx, sy) to (ex, ey); with all four coordinates at 0 the
     * rectangle is empty until they are changed.
     */
    public class RecView extends View {
        int sx = 0;
        int sy = 0;
        int ex = 0;
        int ey = 0;

        public RecView(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {
            Paint mPaint = new Paint();
            mPaint.setColor(Color.GREEN);
            canvas.drawRect(sx, sy, ex, ey, mPaint);
        }
    }

}
