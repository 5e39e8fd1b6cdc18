/*
 * Shows a popup of seven shape buttons for a DrawBoard: tapping one sets the board's active tool,
 * dismisses the popup and resets the opening button's background to menu_3. The constructor hands
 * the content view to PopupWindow, then initKnow looks up the buttons in it and gives each its own
 * inner ClickListener. onClick shares state with the paint activity through its static isEdit and
 * clickAgainShapeFlag fields, and with MySet's static flags. The first shape chosen while isEdit
 * is false also sets drawFullFlag, calls listener.answerMax(0) and marks editing as started.
 */
package com.calvovel.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.MySet;
import com.dalnebex.callteacher.activity.RealTimeAnswerPADPaintActivity;
import com.dalnebex.callteacher.mobile.R;

public class ShapePopupWindow extends PopupWindow {
	/**
	 * Board whose activeTool field is overwritten with the chosen button's tool code.
	 */
	private DrawBoard board;
	/**
	 * Button that opened this popup; its background is reset after every click inside the popup.
	 */
	private ImageView shapeView;
	private RealTimeAnswerPADPaintActivity.ClickListener listener;
	private Button lineView, circleView, rectView, triangleView,
			coordinateView, parallelogramView, ladderView;

	public ShapePopupWindow(View contentView, int width, int height,
			DrawBoard mDrawBoard, RealTimeAnswerPADPaintActivity.ClickListener listener, ImageView shapeBtn) {
		super(contentView, width, height);
		this.board = mDrawBoard;
		this.listener = listener;
		this.shapeView = shapeBtn;
		// Must run after super so getContentView() already returns the view the buttons are looked
		// up in.
		initKnow(this);
	}

	/**
	 * Non-static inner class: it reads the outer board, listener and shapeView fields, and keeps
	 * the popup reference only to dismiss it.
	 */
	public class ClickListener implements View.OnClickListener {
		ShapePopupWindow myPopupWindow;

		public ClickListener(ShapePopupWindow myPopupWindow) {
			this.myPopupWindow = myPopupWindow;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.shape_line:
				// Runs only while the activity's static isEdit is false, so answerMax(0) and
				// drawFullFlag happen once until other code clears isEdit again.
				if(!RealTimeAnswerPADPaintActivity.isEdit){
					MySet.drawFullFlag = true;
					listener.answerMax(0);
					RealTimeAnswerPADPaintActivity.isEdit = true;
				}
				MySet.clickDrawMenuFlag = true;
				board.activeTool = 1;
				myPopupWindow.dismiss();
				break;
			case R.id.shape_circle:
				if(!RealTimeAnswerPADPaintActivity.isEdit){
					MySet.drawFullFlag = true;
					listener.answerMax(0);
					RealTimeAnswerPADPaintActivity.isEdit = true;
				}
				MySet.clickDrawMenuFlag = true;
				board.activeTool = 4;
				myPopupWindow.dismiss();
				break;
			case R.id.shape_rect:
				if(!RealTimeAnswerPADPaintActivity.isEdit){
					MySet.drawFullFlag = true;
					listener.answerMax(0);
					RealTimeAnswerPADPaintActivity.isEdit = true;
				}
				MySet.clickDrawMenuFlag = true;
				board.activeTool = 2;
				myPopupWindow.dismiss();
				break;
			case R.id.shape_triangle:
				if(!RealTimeAnswerPADPaintActivity.isEdit){
					MySet.drawFullFlag = true;
					listener.answerMax(0);
					RealTimeAnswerPADPaintActivity.isEdit = true;
				}
				MySet.clickDrawMenuFlag = true;
				board.activeTool = 3;
				myPopupWindow.dismiss();
				break;
			case R.id.shape_coordinate:
				if(!RealTimeAnswerPADPaintActivity.isEdit){
					MySet.drawFullFlag = true;
					listener.answerMax(0);
					RealTimeAnswerPADPaintActivity.isEdit = true;
				}
				MySet.clickDrawMenuFlag = true;
				board.activeTool = 5;
				myPopupWindow.dismiss();
				break;
			case R.id.shape_parallelogram:
				if(!RealTimeAnswerPADPaintActivity.isEdit){
					MySet.drawFullFlag = true;
					listener.answerMax(0);
					RealTimeAnswerPADPaintActivity.isEdit = true;
				}
				MySet.clickDrawMenuFlag = true;
				board.activeTool = 11;
				myPopupWindow.dismiss();
				break;
			case R.id.shape_ladder:
				if(!RealTimeAnswerPADPaintActivity.isEdit){
					MySet.drawFullFlag = true;
					listener.answerMax(0);
					RealTimeAnswerPADPaintActivity.isEdit = true;
				}
				MySet.clickDrawMenuFlag = true;
				board.activeTool = 12;
				myPopupWindow.dismiss();
				break;

			default:
				break;
			}
			// Flips the flag on every click, including ids that reach the default branch; the
			// ternary is a plain negation.
			RealTimeAnswerPADPaintActivity.clickAgainShapeFlag = !RealTimeAnswerPADPaintActivity.clickAgainShapeFlag ? true : false;
			shapeView.setBackgroundResource(R.drawable.menu_3);
		}
	}

	/**
	 * Each id must name a Button inside the content view. A missing id gives null and fails at
	 * setOnClickListener, and a different view type fails the cast.
	 */
	private void initKnow(ShapePopupWindow myPopupWindow) {
		lineView = (Button) myPopupWindow.getContentView().findViewById(
				R.id.shape_line);
		circleView = (Button) myPopupWindow.getContentView().findViewById(
				R.id.shape_circle);
		coordinateView = (Button) myPopupWindow.getContentView().findViewById(
				R.id.shape_coordinate);
		rectView = (Button) myPopupWindow.getContentView().findViewById(
				R.id.shape_rect);
		triangleView = (Button) myPopupWindow.getContentView().findViewById(
				R.id.shape_triangle);
		parallelogramView = (Button) myPopupWindow.getContentView()
				.findViewById(R.id.shape_parallelogram);
		ladderView = (Button) myPopupWindow.getContentView().findViewById(
				R.id.shape_ladder);

		lineView.setOnClickListener(new ClickListener(myPopupWindow));
		circleView.setOnClickListener(new ClickListener(myPopupWindow));
		coordinateView.setOnClickListener(new ClickListener(myPopupWindow));
		rectView.setOnClickListener(new ClickListener(myPopupWindow));
		triangleView.setOnClickListener(new ClickListener(myPopupWindow));
		parallelogramView.setOnClickListener(new ClickListener(myPopupWindow));
		ladderView.setOnClickListener(new ClickListener(myPopupWindow));
	}
}
