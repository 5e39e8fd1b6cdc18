package com.dalnebex.callteacher.activity;
import android.graphics.Point;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.calvovel.im.common.draw.BackImage;
import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.draw.Shape;
import com.calvovel.im.common.handler.InMsgThread;
import com.calvovel.im.common.handler.OutMsgThread;
import com.calvovel.im.common.room.Command;
import com.calvovel.im.common.room.TutorRoom;
import com.calvovel.utils.Conts;
import com.dalnebex.callteacher.mobile.R;
import java.util.List;

public class RealTimeAnswerPADPaintActivity extends BaseAppActivity {

	private DrawBoard paintView; // 画板
	
	private LinearLayout paintLayout;
	private LinearLayout paintViewLayout; // 画板加载容器
	private LinearLayout titleLayout; // 头部布局
	private LinearLayout leftLayout; // 左侧布局
	private LinearLayout inserLayout;
	private LinearLayout rightLayout; // 右侧布局
	private LinearLayout subFrameLayout; // 中部布局
	private LinearLayout leftBoardLayout; // 左边按钮布局
	private LinearLayout topLayout; // 顶部布局

	private ImageView backDrawBoard;
	private ImageView goDrawBoard;
	private TextView pageinfo;

	private TutorRoom tutorRoom;

	// 消息发送与接收线程
	private OutMsgThread outMsgThread = null;
	private InMsgThread inMsgThread = null;
	
	public static boolean isEdit = false;
	
	private LinearLayout allLayout;
	
	/**
	 * These hold each panel's measured size taken before full screen collapses it. Only slots 0,
	 * 1, 2, 3, 4, 6 and 7 are written.
	 */
	private int[] layoutW = new int[10];
	private int[] layoutH = new int[10];
	private boolean backFlag = false;
	private boolean initArrayFlag = false;
	/**
	 * The origin copied into MySet.originPoint when isScaleChangeLoop is set.
	 */
	private Point oriBackPopPoint = new Point();
	
	public class ClickListener implements View.OnClickListener {
		
		public void nextBoard() {

			// This runs before either branch, so the current board's bitmap is released even when
			// adding a page is refused.
			paintView.recycleBitmap();

			// The current board is the last one when size equals index + 1, so dBoard below is the
			// board on screen.
			if (tutorRoom.getDrawBoards().size() == paintView.getBoardIndex() + 1) // 如果为最后一个画板那么添加一页
			{

				DrawBoard dBoard = tutorRoom.getDrawBoards().get(tutorRoom.getDrawBoards().size() - 1);
				List<Shape> list = dBoard.graphicsList.getDrawList();
				// A new page is refused while the last board has no shapes and its background
				// image path is empty.
				if (!dBoard.graphicsList.isHasShape(list) && "".equals(dBoard.getBackImage().getPicPath())) {
					showToast("当前白板为空,不允许添加白板");
				} else {
					DrawBoard db = new DrawBoard(RealTimeAnswerPADPaintActivity.this, tutorRoom.getDrawBoards().size(), handler);
					// The old board view is removed before the new one is added, so the container
					// only ever holds the current board.
					paintViewLayout.removeView(dBoard);
					tutorRoom.addDrawBoard(db);
					paintView = db;
					setPaintViewOnClickListener();
					tutorRoom.setCurrentBoardIndex(paintView.getBoardIndex());
					paintView.outMsgThread = outMsgThread;
					paintView.inMsgThread = inMsgThread;
					paintViewLayout.addView(paintView);

					if (paintView.getBoardIndex() == 0)
						backDrawBoard.setVisibility(View.GONE);
					else
						backDrawBoard.setVisibility(View.VISIBLE);

					// A newly created board is always the last, so this branch always shows the
					// add icon.
					if ((tutorRoom.getDrawBoards().size() == paintView.getBoardIndex() + 1))
						goDrawBoard.setImageResource(R.drawable.add_board);
					else
						goDrawBoard.setImageResource(R.drawable.go_board);

					// For example, index 1 of 3 boards reads "第2页/共3页".
					pageinfo.setText("第" + (paintView.getBoardIndex() + 1) + "页/共" + tutorRoom.getDrawBoards().size() + "页");

					paintViewLayout.postInvalidate(); // 强制画面重绘

					// A created page sends two commands for the new board in order: operType 0,
					// then operType 1. Turning to an existing page sends only operType 1.
					Command command = new Command();
					command.setType(Short.valueOf("0"));
					command.setOperType(Short.valueOf("0"));
					command.setOperTime(Conts.getCurTime());
					int bid = paintView.getBoardId();
					command.setBoardId(bid);
					command.setObjectType(0);
					command.setSaved(false);
					command.setObjectJSON(paintView.toJSON());
					String commandStr = Command.toJSON(command);
					Message message = new Message();
					message.obj = commandStr;
					System.out.println("学生新增白板时时间"+Conts.getCurTime());
					outMsgThread.getOutMsgotherHandler().sendMessage(message);

					Command cmd = new Command();
					cmd.setType(Short.valueOf("0"));
					cmd.setOperType(Short.valueOf("1"));
					cmd.setOperTime(Conts.getCurTime());
					int bd = paintView.getBoardId();
					cmd.setBoardId(bd);
					cmd.setObjectType(0);
					cmd.setSaved(false);
					cmd.setObjectJSON(paintView.toJSON());
					String cmdStr = Command.toJSON(cmd);
					Message msg = new Message();
					msg.obj = cmdStr;
					outMsgThread.getOutMsgotherHandler().sendMessage(msg);

					paintView.activeTool = 6;
				}

			} else {
				paintViewLayout.removeView(tutorRoom.getDrawBoards().get(paintView.getBoardIndex()));

				// The next board gets the activity handler again and a new BackImage built from
				// its own picture path before it is shown.
				DrawBoard db = tutorRoom.getDrawBoards().get(paintView.getBoardIndex() + 1);
				db.handler = handler;
				BackImage img = new BackImage(db.getBackImage().getPicPath());
				db.setBackImage(img);
				paintView = db;
				setPaintViewOnClickListener();
				tutorRoom.setCurrentBoardIndex(paintView.getBoardIndex());
				paintView.outMsgThread = outMsgThread;
				paintView.inMsgThread = inMsgThread;
				paintViewLayout.addView(paintView);

				if (paintView.getBoardIndex() == 0)
					backDrawBoard.setVisibility(View.GONE);
				else
					backDrawBoard.setVisibility(View.VISIBLE);

				if ((tutorRoom.getDrawBoards().size() == paintView.getBoardIndex() + 1))
					goDrawBoard.setImageResource(R.drawable.add_board);
				else
					goDrawBoard.setImageResource(R.drawable.go_board);

				pageinfo.setText("第" + (paintView.getBoardIndex() + 1) + "页/共" + tutorRoom.getDrawBoards().size() + "页");

				paintViewLayout.postInvalidate(); // 强制画面重绘

				Command command = new Command();
				command.setType(Short.valueOf("0"));
				command.setOperType(Short.valueOf("1"));
				command.setOperTime(Conts.getCurTime());
				int bid = paintView.getBoardId();
				command.setBoardId(bid);
				command.setObjectType(0);
				command.setSaved(false);
				command.setObjectJSON(paintView.toJSON());
				String commandStr = Command.toJSON(command);
				Message message = new Message();
				message.obj = commandStr;
				outMsgThread.getOutMsgotherHandler().sendMessage(message);

				System.out.println(tutorRoom.getCurrentBoardIndex() + "当前白板索引！！！！！！！！！！！！！！！！！！");
			}
		}
		
		/**
		 * Leaves full screen by restoring view mode, rate 1 and isEdit false.
		 */
		public void setFullScreenErro() {
			MySet.drawFullFlag = false;
			paintView.drawMode = DrawBoard.DrawBoardModeEnum.view;
			MySet.rate = 1;
			isEdit = false;
		}
		
		/**
		 * A jumpType of 0 sets jumpFillScreenFlag, and any other value clears it.
		 */
		public void answerMax(int jumpType) {
			getScaleBitMap();

			MySet.widthScale = 1.02;
			MySet.heightScale = 1.19;
			
			if(jumpType == 0) {
				MySet.jumpFillScreenFlag = true;
			}else {
				MySet.jumpFillScreenFlag = false;
			}
				
			paintView.handler = handler;
			init_Quick_Selected_Resources();
			paintView.drawMode = DrawBoard.DrawBoardModeEnum.edit;

			MySet.rate = 2;
			// With rate 2 this logs x 2.04 and y 2.38.
			Log.e("YYTAG", " x: " + MySet.rate*MySet.widthScale + " y: " + MySet.rate*MySet.heightScale);
			// 拷贝原点坐标
			if(!MySet.isScaleChangeLoop) {
				MySet.originPoint = new Point(0, 0);
			}else {
				// A new Point is made, so moving MySet.originPoint later does not change
				// oriBackPopPoint.
				MySet.originPoint = new Point(oriBackPopPoint.x, oriBackPopPoint.y);
			}

			System.out.println("进入全屏模式初始化画板>original>>>>>>>>>" + MySet.originPoint.x + "," + MySet.originPoint.y);
			MySet.quitFillScreenFlag = false;

			paintView.postInvalidate(); // 强制画面重绘
			Log.e("==shap activeTool ==>", paintView.activeTool+"");
			// The order matters: 9 is mapped to 6 first, so it is kept by the next check. Every
			// tool other than 6 or 8 becomes 7.
			if(paintView.activeTool == 9)
				paintView.activeTool = 6;
			if(!(paintView.activeTool == 6 || paintView.activeTool == 8)) {
				paintView.activeTool = 7;	
			}
			
			init_Edit_AnswerRoom();
			
			showAddButton();
		}
		
		/**
		 * This does nothing to the layout unless MySet.drawFullFlag is set. It still sets
		 * initArrayFlag on every call.
		 */
		private void init_Edit_AnswerRoom() {
			float scale = getResources().getDisplayMetrics().density;
			if(MySet.drawFullFlag) {
				ViewGroup.LayoutParams layoutParams;
				allLayout = (LinearLayout) findViewById(R.id.paint_layout);
				// These params assume paint_layout sits directly in a RelativeLayout.
				RelativeLayout.LayoutParams relayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				relayoutParams.topMargin = 0;
				allLayout.setLayoutParams(relayoutParams);
				// Sizes are recorded only on the first call. Later calls would measure panels
				// already collapsed to 0 and overwrite the saved sizes.
				if(!initArrayFlag) {
					titleLayout = (LinearLayout) findViewById(R.id.t_layout); // 头部布局
					layoutW[0] = titleLayout.getMeasuredWidth();
					layoutH[0] = titleLayout.getMeasuredHeight();
					 layoutParams = titleLayout.getLayoutParams();
					 layoutParams.height = 0;
					titleLayout.setLayoutParams(layoutParams);
				}else {
					titleLayout = (LinearLayout) findViewById(R.id.t_layout); // 头部布局
					 layoutParams = titleLayout.getLayoutParams();
					 layoutParams.height = 0;
					titleLayout.setLayoutParams(layoutParams);
				}
				
				inserLayout = (LinearLayout) findViewById(R.id.inser_color_layout); // 颜色布局
				if(!initArrayFlag) {
					layoutW[6] = inserLayout.getMeasuredWidth();
					layoutH[6] = inserLayout.getMeasuredHeight();
				}
				layoutParams = inserLayout.getLayoutParams();
				layoutParams.height = 0;
				
				leftBoardLayout = (LinearLayout) findViewById(R.id.left_board_layout); // 左边按钮布局
				if(!initArrayFlag) {
					layoutH[4] = leftBoardLayout.getMeasuredHeight();
					layoutW[4] = leftBoardLayout.getMeasuredWidth();
				}
				layoutParams = leftBoardLayout.getLayoutParams();
				layoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
				leftBoardLayout.setLayoutParams(layoutParams);
				
				subFrameLayout = (LinearLayout) findViewById(R.id.sub_frame_layout); // 中部布局
				if(!initArrayFlag) {
					layoutH[7] = subFrameLayout.getMeasuredHeight();
					layoutW[7] = subFrameLayout.getMeasuredWidth();
				}
				layoutParams = subFrameLayout.getLayoutParams();
				// Height is 714 dp converted to pixels. At density 2.0 that is 1428 px, and the
				// left and right panels use the same value.
				layoutParams.height = (int) (714.0F * scale);
				subFrameLayout.setLayoutParams(layoutParams);
				
				paintLayout = (LinearLayout) findViewById(R.id.paintViewLayout); // 画板布局
				layoutParams = paintLayout.getLayoutParams();
				layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				paintLayout.setLayoutParams(layoutParams);
				
				topLayout = (LinearLayout) findViewById(R.id.top_frame_layout); // 顶部布局
				if(!initArrayFlag) {
					layoutH[1] = topLayout.getMeasuredHeight();
					layoutW[1] = topLayout.getMeasuredWidth();
				}
				layoutParams = topLayout.getLayoutParams();
				layoutParams.height = 0;
				topLayout.setLayoutParams(layoutParams);
				
				leftLayout = (LinearLayout) findViewById(R.id.left_frame_layout); // 左侧布局
				if(!initArrayFlag) {
					layoutW[2] = leftLayout.getMeasuredWidth();
					layoutH[2] = leftLayout.getMeasuredHeight();
				}
				layoutParams = leftLayout.getLayoutParams();
				layoutParams.width = 0;
				layoutParams.height = (int) (714.0F * scale);
				leftLayout.setLayoutParams(layoutParams);
				
				rightLayout = (LinearLayout) findViewById(R.id.right_frame_layout); // 右侧布局
				if(!initArrayFlag) {
					layoutW[3] = rightLayout.getMeasuredWidth();
					layoutH[3] = rightLayout.getMeasuredHeight();
				}
				layoutParams = rightLayout.getLayoutParams();
				layoutParams.width = 0;
				layoutParams.height = (int) (714.0F * scale);
				rightLayout.setLayoutParams(layoutParams);
				
			}
			backFlag = false;
			initArrayFlag = true;
		}
	}
}
