package com.dalnebex.callteacher.activity;

import android.app.ProgressDialog;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import java.util.Timer;
import java.util.TimerTask;

public class RealTimeAnswerPADPaintActivity extends BaseAppActivity {

	/**
	 * Slots are fixed by init_ExtraButton_Resource: 0 back, 1 up, 2 down, 3 left, 4 right.
	 */
	private PopupWindow [] addPop = new PopupWindow[5]; //存放5个全屏下新增按钮窗口对象
	
	public static String cameraPath;//图片地址
	private int currentTag=0;
	
	public static boolean clickAgainScrawFlag = false;//标识是否第二次点击画笔按钮
	public static boolean clickAgainEraserFlag = false; //是否第二次点击橡皮按钮
	public static boolean clickAgainShapeFlag = false;//标识是否第二次点击图形按钮
	public static boolean clickAgainFileFlag = false; //标识是否第二次点击文件按钮
	
	/**
	 * 页数指示视图
	 */
	private  TextView pageinfo;
	
	private ImageButton backPageButton;
	private ImageButton upPageButton;
	private ImageButton downPageButton;
	private ImageButton leftPageButton;
	private ImageButton rightPageButton;
	
	/**
	 * 全屏下新增按钮的触摸监听
	 */
	private View.OnTouchListener addButtonListener;
	
	/**
	 * 返回上一白板图片
	 */
	private ImageView backDrawBoard;
	
	/**
	 * 是否需要创建或前往下一白板图片
	 */
	private ImageView goDrawBoard;

	private LinearLayout paintViewLayout;
	private DrawBoard paintView;
	private Timer sendTimer;
	private TimerTask sendTask;
	
	private TutorRoom tutorRoom;
	
	private OutMsgThread outMsgThread = null;//发送消息线程
	private InMsgThread inMsgThread = null;//接收消息线程
	private boolean dragTouchFlag = false;//是否有按钮被持续按下
	private boolean loopDragFlag = true;//拖动是否循环执行
	
	private boolean initExtraFlag = false;//全屏新增按钮是否已初始化
	private Message picMsgBack = null;
	
	private ProgressDialog proBar = null;

	/**
	 * 快客按钮监听器
	 */
	public class ClickListener implements View.OnClickListener {

		protected void showAddButton() {
			// Skips only when a scale loop is running and the buttons already exist. Otherwise all
			// five popups and the listener are rebuilt, replacing the previous ones.
			if(MySet.isScaleChangeLoop&&initExtraFlag) return;

			init_ExtraButton_Resource();
			init_ExtraButton_Listeners();
			backPageButton.setOnTouchListener(addButtonListener);
			upPageButton.setOnTouchListener(addButtonListener);
			downPageButton.setOnTouchListener(addButtonListener);
			leftPageButton.setOnTouchListener(addButtonListener);
			rightPageButton.setOnTouchListener(addButtonListener);
		}
		
		
		/**
		 * 全屏下新增按钮初始化，并放入在五个PopupWindow中
		 */
		public void init_ExtraButton_Resource(){
			LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View returnBack = layoutInflater.inflate(R.layout.back, null);	
			PopupWindow backWindow = new PopupWindow(returnBack, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			backPageButton = (ImageButton)backWindow.getContentView().findViewById(R.id.back);	
			backWindow.setOutsideTouchable(true);
			addPop[0] = backWindow;


			View upPage = layoutInflater.inflate(R.layout.up_page, null);	
			PopupWindow upWindow = new PopupWindow(upPage, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			upPageButton = (ImageButton)upWindow.getContentView().findViewById(R.id.up_page);	
			upWindow.setOutsideTouchable(true);
			addPop[1] = upWindow;


			View downPage = layoutInflater.inflate(R.layout.down_page, null);	
			PopupWindow downWindow = new PopupWindow(downPage, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			downPageButton = (ImageButton)downWindow.getContentView().findViewById(R.id.down_page);	
			downWindow.setOutsideTouchable(true);
			addPop[2] = downWindow;


			View leftPage = layoutInflater.inflate(R.layout.left_page, null);	
			PopupWindow leftWindow = new PopupWindow(leftPage, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			leftPageButton = (ImageButton)leftWindow.getContentView().findViewById(R.id.left_page);	
			leftWindow.setOutsideTouchable(true);
			addPop[3] = leftWindow;


			View rightPage = layoutInflater.inflate(R.layout.right_page, null);	
			PopupWindow rightWindow = new PopupWindow(rightPage, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rightPageButton = (ImageButton)rightWindow.getContentView().findViewById(R.id.right_page);	
			rightWindow.setOutsideTouchable(true);
			addPop[4] = rightWindow;

			initExtraFlag = true;
		}
		
		
		/**
		 * 创建全屏下新增按钮的触摸监听
		 */
		private void init_ExtraButton_Listeners() {
			addButtonListener = new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int temp = v.getId();
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						// The back button does nothing on press. It only acts on release, where
						// drag_Touch_Up quits the room, so pressing it never starts a drag.
						if(temp != R.id.back) drag_Touch_Down(temp);
						break;
					case MotionEvent.ACTION_UP :
						drag_Touch_Up(temp);
						break;
					default:break;
					}			
					// Returning true consumes ACTION_DOWN, which is what lets this view receive
					// the matching ACTION_UP.
					return true;
				}
			};
		}
		
		private void drag_Touch_Up(int _id) {
			// Releasing any button stops the continuous drag and re-arms the loop for the next
			// press.
			dragTouchFlag = false;
			loopDragFlag = true;
			if(_id == R.id.back){
				quit_FullAnswerRoom();
			}else {
				upDate_BackSelected();
			}
		}
		
		private void drag_Touch_Down(int _id) {
			loopDragFlag = true;
			dragTouchFlag = true;
			drag_Screen(_id);
		}

		/**
		 * 访问sd卡中图片
		 * @param type 为3时不更换白板背景
		 */
		public void localCamareImage(int type) {
			
			/**
			 * 标记需要去服务器端下载图片
			 */
			MySet.downOk = false;

			// When currentTag is nonzero, a non-cancelable dialog blocks the screen until the peer
			// confirms the picture.
			if (currentTag !=0){
				if(proBar != null && proBar.isShowing())  proBar.dismiss();
				proBar=  null;
				proBar = ProgressDialog.show(RealTimeAnswerPADPaintActivity.this,
							"等待对方确认                                    ", "请稍候...", true, false);
				
				//对方40秒内未确认时通知重发
				if(sendTimer !=null)sendTimer.cancel();
				sendTimer = null;
				sendTimer = new Timer();
				sendTask = new TimerTask(){
						@Override
						public void run(){
							// downOk was cleared on entry, so the handler gets the arg1 701
							// message only if no confirmation arrived in the meantime.
							if(!MySet.downOk){
								Message msgResend = new Message();
						        msgResend.arg1 = 701;
						        handler.sendMessage(msgResend);
							}
						}
					};
				// The first check runs after 40 s. The next one comes 10,000,000 ms (about 2 h 47
				// min) later.
				sendTimer.schedule(sendTask, 40000,10000000);
			}			
			
			// Type 3 only arms the dialog and timer; the board background is left alone.
			if(type != 3){
				defaultBackGround();
				// Clearing these flags makes the next tool-button click count as a first click.
				clickAgainFileFlag = false;
				clickAgainScrawFlag = false;
				clickAgainShapeFlag = false;
				clickAgainEraserFlag = false;
				BackImage backImage = new BackImage(cameraPath);
				// Works on the last board in the list, not the shown one. The list must not be
				// empty, or size()-1 is -1 and get throws.
				DrawBoard dBoard = (DrawBoard)tutorRoom.getDrawBoards().get(tutorRoom.getDrawBoards().size()-1);
				
				List<Shape> DrawList = dBoard.graphicsList.getDrawList();
				// && binds tighter than ||. A new board is made if the last board has shapes, or
				// if its list is empty and the path check passes. Otherwise the picture goes onto
				// the last board.
				if(dBoard.graphicsList.isHasShape(DrawList)
					 ||DrawList !=null && DrawList.size() == 0 
					 && dBoard.getBackImage().getPicPath() != ""){
					
					// Index equals the current count, so the board lands last. With 3 boards it
					// gets index 3 and the page reads 第4页/共4页.
					DrawBoard db = new DrawBoard(RealTimeAnswerPADPaintActivity.this, tutorRoom.getDrawBoards().size(), handler);
					db.setBackImage(backImage);
					paintViewLayout.removeView(paintView);
					tutorRoom.addDrawBoard(db);
					// This must run before paintView is reassigned; it records the previous
					// board's id.
					MySet.boardId = paintView.getBoardId();			
					paintView = db;
					setPaintViewOnClickListener();
			        tutorRoom.setCurrentBoardIndex(paintView.getBoardIndex());
					paintView.outMsgThread = outMsgThread;
					paintView.inMsgThread = inMsgThread;
					paintViewLayout.addView(paintView);
					paintView.invalidate();
						
					//通知服务器端新增白板信息
					Command command = new Command();
					command.setType(Short.valueOf("0"));
					command.setOperType(Short.valueOf("0"));
					command.setOperTime(Conts.getCurTime());
					command.setBoardId(paintView.getBoardId());
					command.setObjectType(0);
					command.setSaved(false);
					command.setObjectJSON(paintView.toJSON());
					String commandStr = Command.toJSON(command);
					Message message = new Message();
					message.obj = commandStr;
					outMsgThread.getOutMsgotherHandler().sendMessage(message);
							
					//同步服务器白板的信息
					Command cmd = new Command();
					cmd.setType(Short.valueOf("0"));
					cmd.setOperType(Short.valueOf("1"));
					cmd.setOperTime(Conts.getCurTime());
					cmd.setBoardId(paintView.getBoardId());
					cmd.setObjectType(0);
					cmd.setSaved(false);
					cmd.setObjectJSON(paintView.toJSON());
					String cmdStr = Command.toJSON(cmd);
					Message msg = new Message();
					msg.obj = cmdStr;
					outMsgThread.getOutMsgotherHandler().sendMessage(msg);

					// The back arrow is hidden on the first board. The go button shows the add
					// icon only on the last board; with index 2 of 3 boards it shows add_board.
					if(paintView.getBoardIndex()==0){
						backDrawBoard.setVisibility(View.GONE);
					}else{
						backDrawBoard.setVisibility(View.VISIBLE);
					}
					if(tutorRoom.getDrawBoards().size() == paintView.getBoardIndex()+1){
						goDrawBoard.setImageResource(R.drawable.add_board);
					}else{
						goDrawBoard.setImageResource(R.drawable.go_board);
					}
					pageinfo.setText("第" + (paintView.getBoardIndex() + 1) + "页/共"+ tutorRoom.getDrawBoards().size() + "页");
					
					// cameraPath must contain "images", or indexOf returns -1 and substring
					// throws. For "/sdcard/x/images/a.jpg" the path sent is "images/a.jpg".
					int index = cameraPath.indexOf("images");
					String cmdPicPath = cameraPath.substring(index);
					
					/**
					 * 发送图片命令
					 */
					Command cmd1 = new Command();
					cmd1.setType(Short.valueOf("1"));
					cmd1.setOperType(Short.valueOf("0"));
					cmd1.setOperTime(Conts.getCurTime());
					cmd1.setBoardId(paintView.getBoardId());
					cmd1.setObjectType(0);
					cmd1.setSaved(false);
					backImage.setPicPath(cmdPicPath);
					cmd1.setObjectJSON(backImage.toJSON());
					String str = Command.toJSON(cmd1);
					Message mg = new Message();
					mg.obj = str;
				
					// A separate Message holds the command text for a later resend, because a
					// Message already passed to sendMessage cannot be sent again.
					picMsgBack = null;
					picMsgBack = new Message();
					picMsgBack.obj = cmdStr;
							  
					outMsgThread.getOutMsgotherHandler().sendMessage(mg);
				
				}else{
					MySet.boardId = dBoard.getBoardId();
					dBoard.setBackImage(backImage);
					dBoard.postInvalidate();
					
					int index = cameraPath.indexOf("images");
					String cmdPicPath = cameraPath.substring(index);
					
					/**
					 * 发送图片命令
					 */
					Command cmd = new Command();
					cmd.setType(Short.valueOf("1"));
					cmd.setOperType(Short.valueOf("0"));
					cmd.setOperTime(Conts.getCurTime());
					cmd.setBoardId(dBoard.getBoardId());
					cmd.setObjectType(0);
					cmd.setSaved(false);
					backImage.setPicPath(cmdPicPath);
					cmd.setObjectJSON(backImage.toJSON());
					String cmdStr = Command.toJSON(cmd);
					Message msg = new Message();
					msg.obj = cmdStr;
					
					picMsgBack = null;
					picMsgBack = new Message();
					picMsgBack.obj = cmdStr;
					
					outMsgThread.getOutMsgotherHandler().sendMessage(msg);
					
					// The shown board's view is removed before dBoard is added, so the layout
					// holds a single board.
					paintViewLayout.removeView((View)tutorRoom.getDrawBoards().get(paintView.getBoardIndex()));
					dBoard.handler=handler;
					BackImage bi=new BackImage(dBoard.getBackImage().getPicPath());
					dBoard.setBackImage(bi);
					paintView = dBoard;
					setPaintViewOnClickListener();
			        tutorRoom.setCurrentBoardIndex(paintView.getBoardIndex());
					paintView.outMsgThread = outMsgThread;
					paintView.inMsgThread = inMsgThread;
					paintViewLayout.addView(paintView);
					
					if(paintView.getBoardIndex()==0){
						backDrawBoard.setVisibility(View.GONE);
					}else{
						backDrawBoard.setVisibility(View.VISIBLE);
					}
					if(tutorRoom.getDrawBoards().size() == paintView.getBoardIndex()+1){
						goDrawBoard.setImageResource(R.drawable.add_board);
					}else{
						goDrawBoard.setImageResource(R.drawable.go_board);
					}
					pageinfo.setText("第" + (paintView.getBoardIndex() + 1) + "页/共"+ tutorRoom.getDrawBoards().size() + "页");
					paintViewLayout.postInvalidate();
					
					//同步服务器白板的信息
					Command command = new Command();
					command.setType(Short.valueOf("1"));
					command.setOperType(Short.valueOf("0"));
					command.setOperTime(Conts.getCurTime());
					command.setBoardId(paintView.getBoardId());
					command.setObjectType(0);
					command.setSaved(false);
					command.setObjectJSON(paintView.toJSON());
					String commandStr = Command.toJSON(command);
					Message message = new Message();
					message.obj = commandStr;
					outMsgThread.getOutMsgotherHandler().sendMessage(message);
					System.out.println(tutorRoom.getCurrentBoardIndex()+"当前白板索引！！！！！！！！！！！！！！！！！！");
				}
				paintView.activeTool = 6;
			}
		}//end localCamareImage ---------------------------------------------------
			
	}//ClickListener ------------------------------------------------------------

}//RealTimeAnswerPADPaintActivity ----------------------------------
