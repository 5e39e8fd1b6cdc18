package com.dalnebex.callteacher.activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.room.TutorRoom;
import com.dalnebex.callteacher.mobile.R;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 实时应答环境的PAD画板功能.
 */
public class RealTimeAnswerPADPaintActivity extends BaseAppActivity {

	/**
	 * Static, so the value is shared by every instance of this activity.
	 */
	public static boolean isEdit = false;

	/** 画板主画布视图. */
	private DrawBoard paintView;

	private LayoutInflater layoutInflater;

	/**
	 * 老师、学生所在圈子.
	 */
	private TutorRoom tutorRoom;

	/**
	 * 各Layout的对应长宽.
	 */
	private int[] layoutW = new int[10];
	private int[] layoutH = new int[10];
	
	private PopupWindow recDrawPop;//矩形在快捷下方显示弹窗
	private PopupWindow quickSelectPop;//快捷选择默认弹窗

	private View scaleTopPop,backView;
	private ImageView viewScaleBottom;
	
	private ImageView backDrawBoard,goDrawBoard;
	private LinearLayout leftBoardLayout;
	private LinearLayout titleLayout;
	private LinearLayout allLayout;
	private LinearLayout inserLayout;
	private LinearLayout subFrameLayout;
	private LinearLayout topLayout;
	private LinearLayout rightLayout;
	private LinearLayout leftLayout;

	/**
	 * quit_FullAnswerRoom dismisses all five entries.
	 */
	private PopupWindow[] addPop = new PopupWindow[5];

	/** 快捷选择弹窗中显示的图片. */
	private Bitmap quickBitmap;

	private Timer dragTimer;
	private int timeDragCount;
	private TimerTask dragTask;
	private int maxDistance = 0, oneDistance = 0, currentButtonId = 0;
	private int fistGetBitmap = 0;
	private boolean dragTouchFlag = false;
	private boolean dragCanBe = true;
	private boolean loopDragFlag = true;
	private boolean backFlag = false;
	/**
	 * quit_FullAnswerRoom resets this to the same point outside the scale loop.
	 */
	private Point selectedPopPoint = new Point(5, 286);
	private Point oriBackPopPoint = new Point();
	private boolean initExtraFlag = false;
	private boolean initQuickFlag = false;

	/** 点击监听器. */
	public class ClickListener implements View.OnClickListener {

		/**
		 * 拖拽时的不同button所做的自己响应事件程序块.
		 * 
		 * @param x
		 *            点击原始点x
		 * @param y
		 *            点击原始点y
		 * @param timeDragCount
		 *            各按钮拖动的次数（运动效果的次数循环）
		 * @param _id
		 *            拖动button的资源Id
		 */
		private void drag_Task(int x, int y, int timeDragCount, int _id) {
			switch (_id) {
			case R.id.up_page:
				// The step is taken once, from the position at the first tick, so the later ticks
				// move by the same amount. With y = 200: maxDistance = 200 and oneDistance = 50,
				// so the origin goes 150, 100, 50 and reaches 0 on tick 4.
				if (loopDragFlag) {
					maxDistance = y;
					oneDistance = maxDistance / 4;
					loopDragFlag = false;
				}
				if (maxDistance % 4 > 0) {
					if (timeDragCount == 4) {
						MySet.originPoint
								.set(x, y - oneDistance - maxDistance % 4);
					}
				} else {
					MySet.originPoint.set(x, y - oneDistance);
				}
				break;
			case R.id.down_page:
				if (loopDragFlag) {
					maxDistance = 598 - y;
					oneDistance = maxDistance / 4;

					loopDragFlag = false;
				}
				if (maxDistance % 4 > 0) {
					if (timeDragCount == 4) {
						MySet.originPoint
								.set(x, y + oneDistance + maxDistance % 4);
					}
				} else {
					MySet.originPoint.set(x, y + oneDistance);
				}
				break;
			case R.id.left_page:
				if (loopDragFlag) {
					maxDistance = x;
					oneDistance = maxDistance / 4;
					loopDragFlag = false;
				}
				if (maxDistance % 4 > 0) {
					if (timeDragCount == 4) {
						MySet.originPoint
								.set(x - oneDistance - maxDistance % 4, y);
					}
				} else {
					MySet.originPoint.set(x - oneDistance, y);
				}
				break;
			case R.id.right_page:
				if (loopDragFlag) {
					maxDistance = 1003 - x;
					oneDistance = maxDistance / 4;
					loopDragFlag = false;
				}
				if (maxDistance % 4 > 0) {
					if (timeDragCount == 4) {
						MySet.originPoint
								.set(x + oneDistance + maxDistance % 4, y);
					}
				} else {
					MySet.originPoint.set(x + oneDistance, y);
				}
				break;
			default:
				break;
			}
			// drag_Task runs on the Timer thread, so the redraw must be posted rather than done
			// with invalidate().
			paintView.postInvalidate();
		}

		// 初始点击后判断是否可以拖动当前抽屉.
		public void check_Be_Drag(int _id) {
			// Stops a drag whose origin already sits at the limit for that direction. The down and
			// right limits depend on whether the board has a background bitmap.
			switch (_id) {
			case R.id.down_page:
				if (paintView.backImage.getBitmap() != null) {
					if (MySet.originPoint.y == 714) {
						dragCanBe = false;
					} else {
						dragCanBe = true;
					}
				} else {
					if (MySet.originPoint.y == 600) {
						dragCanBe = false;
					} else {
						dragCanBe = true;
					}
				}

				break;

			case R.id.right_page:
				if (paintView.backImage.getBitmap() != null) {
					if (MySet.originPoint.x == 1024) {
						dragCanBe = false;
					} else {
						dragCanBe = true;
					}

				} else {
					if (MySet.originPoint.x == 1000) {
						dragCanBe = false;
					} else {
						dragCanBe = true;
					}
				}

				break;

			case R.id.left_page:
				if (MySet.originPoint.x == 0) {
					dragCanBe = false;
				} else {
					dragCanBe = true;
				}
				break;
			case R.id.up_page:
				if (MySet.originPoint.y == 0) {
					dragCanBe = false;
				} else {
					dragCanBe = true;
				}
				break;
			default:
				break;
			}
		}

		/**
		 * 拖动抽屉执行类.
		 * 
		 * @param _id
		 *            抽屉Id
		 */
		private void drag_Screen(int _id) {
			timeDragCount = 0;
			dragTimer = new Timer();
			currentButtonId = _id;
			check_Be_Drag(_id);
			dragTask = new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer thread every 500 ms after a 10 ms delay. Ticks 1 to 4 move
					// the board one step. Tick 5, or any tick after dragTouchFlag or dragCanBe has
					// gone false, resets the count, sends arg1 = 11 to the handler and clears
					// dragTouchFlag.
					if (dragTouchFlag && dragCanBe) {// 首先判断是否存在另一个拖动事件，其次判断是否可以拖动.
						timeDragCount++;
						if (timeDragCount >= 5) {
							timeDragCount = 0;
							Message msg = new Message();
							msg.arg1 = 11;
							handler.sendMessage(msg);
							dragTouchFlag = false;
							
						} else {
							drag_Task(MySet.originPoint.x,MySet.originPoint.y,timeDragCount, currentButtonId);
						}
					} else {
						timeDragCount = 0;
						Message msg = new Message();
						msg.arg1 = 11;
						handler.sendMessage(msg);
						dragTouchFlag = false;
					}
				}
			};
			dragTimer.schedule(dragTask, 10, 500);
		}

		/** 退出全屏，恢复各布局的原始尺寸. */
		private void quit_FullAnswerRoom() {

			isEdit = false;
			MySet.widthScale = 1.000;
			MySet.heightScale = 1.000;
			MySet.quitFillScreenFlag = true;
			System.out.println("drawfullfla" + MySet.drawFullFlag + ",isEdit" + isEdit + ",scalechnage" + MySet.isScaleChange);

			allLayout = (LinearLayout) findViewById(R.id.paint_layout);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = 87;
			allLayout.setLayoutParams(params);

			// Sizes come back from the layoutW/layoutH slots: 0 title, 1 top, 2 left, 3 right, 4
			// left board width, 6 inser, 7 subFrame. The left board height is fixed at 714.
			ViewGroup.LayoutParams layoutParams = inserLayout.getLayoutParams();
			layoutParams.height = layoutH[6];
			layoutParams.width = layoutW[6];
			inserLayout.setLayoutParams(layoutParams);

			ViewGroup.LayoutParams linearParams = titleLayout.getLayoutParams();
			linearParams.height = layoutH[0];
			linearParams.width = layoutW[0];
			titleLayout.setLayoutParams(linearParams);

			ViewGroup.LayoutParams leftBoardLinearParams = leftBoardLayout
					.getLayoutParams();
			leftBoardLinearParams.height = 714;
			leftBoardLinearParams.width = layoutW[4];
			leftBoardLayout.setLayoutParams(leftBoardLinearParams);

			ViewGroup.LayoutParams subFrameLinearParams = subFrameLayout.getLayoutParams();
			subFrameLinearParams.height = layoutH[7];
			subFrameLinearParams.width = layoutW[7];
			subFrameLayout.setLayoutParams(subFrameLinearParams);

			ViewGroup.LayoutParams topLinearParams = topLayout.getLayoutParams();
			topLinearParams.height = layoutH[1];
			topLinearParams.width = layoutW[1];
			topLayout.setLayoutParams(topLinearParams);

			ViewGroup.LayoutParams leftLinearParams = leftLayout.getLayoutParams();
			leftLinearParams.width = layoutW[2];
			leftLinearParams.height = layoutH[2];
			leftLayout.setLayoutParams(leftLinearParams);

			ViewGroup.LayoutParams rightLinearParams = rightLayout.getLayoutParams();
			rightLinearParams.width = layoutW[3];
			rightLinearParams.height = layoutH[3];
			rightLayout.setLayoutParams(rightLinearParams);

			// While MySet.isScaleChangeLoop is true, the popups, the selected point and the active
			// tool are kept. Otherwise every addPop entry must be non-null here, or dismiss()
			// throws.
			if (!MySet.isScaleChangeLoop) {
			for (int i = 0; i < addPop.length; i++) {
				addPop[i].dismiss();
				initExtraFlag = false;
			}
		}
			if (!MySet.isScaleChangeLoop) {
			selectedPopPoint.set(5, 286);
		}
			if (!MySet.isScaleChangeLoop) {
			if (recDrawPop != null) {
				recDrawPop.dismiss();

			}
			if (quickSelectPop != null) {
				quickSelectPop.dismiss();

			}
			initQuickFlag = false;
		}
			fistGetBitmap = 0;
			MySet.drawFullFlag = false;

			MySet.isScaleChange = false;
			backFlag = true;

			paintView.drawMode = DrawBoard.DrawBoardModeEnum.edit;
			MySet.rate = 1;
			// Saves the origin before it is reset to (0, 0). Swapping these two lines would save
			// (0, 0) instead.
			oriBackPopPoint.set(MySet.originPoint.x, MySet.originPoint.y);
			MySet.originPoint = new Point(0, 0);
			if (!MySet.isScaleChangeLoop) {
			paintView.activeTool = 9;
			}
			paintView.invalidate();
			System.out.println("quit_full,..end....");

			// The back arrow is hidden on the first board. On the last board the forward arrow
			// shows the add-board icon.
			if (paintView.getBoardIndex() == 0) {
				backDrawBoard.setVisibility(View.GONE);
			} else {
				backDrawBoard.setVisibility(View.VISIBLE);
			}
			goDrawBoard.setVisibility(View.VISIBLE);
			if (tutorRoom.getDrawBoards().size() == (paintView.getBoardIndex() + 1)) {
				goDrawBoard.setImageResource(R.drawable.add_board);
			} else {
				goDrawBoard.setImageResource(R.drawable.go_board);
			}
		}

		/** 快捷选择初始化资源. */
		protected void init_Quick_Selected_Resources() {
			try {
				// 当悬浮窗口初始化后，不再进入初始化代码块.
				if (!MySet.isScaleChangeLoop || !initQuickFlag) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					backView = inflater.inflate(
							R.layout.quick_selected_item, null);
					quickSelectPop = new PopupWindow(backView,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					if (!isFinishing()) {
						findViewById(R.id.main).post(new Runnable() {
							@Override
							public void run() {
							}

						});
					}
					quickSelectPop.setOutsideTouchable(true);
					viewScaleBottom = (ImageView) quickSelectPop
							.getContentView().findViewById(
									R.id.quick_selected_back_view);

					scaleTopPop = inflater.inflate(
							R.layout.quick_rec_item, null);
					scaleTopPop.clearFocus();

					recDrawPop = new PopupWindow(scaleTopPop,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					recDrawPop.setOutsideTouchable(true);
					if (!MySet.isScaleChangeLoop) {
					if (!isFinishing()) {
						findViewById(R.id.main).post(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
				} else {
					if (!isFinishing()) {
						findViewById(R.id.main).post(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
				}

					backView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {

							return qucik_Selected_Change(event);

						}
					});
					initQuickFlag = true;

				}

				// Runs on every call, so the popup shows the current quickBitmap even when the
				// popups are reused.
				viewScaleBottom.setImageBitmap(quickBitmap);
			} catch (Throwable etc) {
			Log.e("PADPaintActivity","error",etc);
		}

		}

		/**
		 * 快捷图形选择button被点击后，操作的改动
		 * 
		 * @param event
		 * @return boolean
		 */
		private boolean qucik_Selected_Change(MotionEvent event) {

			// Only ACTION_UP is acted on. Every event is reported as handled, so nothing reaches
			// views beneath the popup.
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				quickSelected_Touch_Up(event);
				break;
			default:
				break;
			}
			return true;
		}
	}

}
