/*
 * Lets the user pick a pen width and colour for the drawing board with seven image buttons in a
 * popup. Each click writes its choice into static MySet fields and swaps highlight images and
 * "1"/"0" tags, then resets every image and tag. If the popup is showing, the click may switch the
 * activity into edit mode and enlarge the board through the listener, then dismisses the popup.
 * Every click also flips a static flag on the activity and sets the board's active tool to 6.
 * existsAble reads the tags to report whether both a size and a colour are marked.
 */
package com.calvovel.view;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.MySet;
import com.dalnebex.callteacher.activity.RealTimeAnswerPADPaintActivity;
import com.dalnebex.callteacher.mobile.R;

public class PalettePopupWindow extends PopupWindow {
	private ImageView scrawlView;

	private ImageView smallSize = null;
	private ImageView normalSize = null;
	private ImageView bigSize = null;

	private ImageView whiteColor = null;
	private ImageView redColor = null;
	private ImageView blackColor = null;
	private ImageView yellowColor = null;

	private RealTimeAnswerPADPaintActivity.ClickListener listener;
	private DrawBoard paintView;
	private PalettePopupWindow poupWindow = null;

	public PalettePopupWindow(View contentView, int w, int h, DrawBoard pView,
			RealTimeAnswerPADPaintActivity.ClickListener listener, ImageView scrawlView) {
		super(contentView, w, h);
		paintView = pView;
		this.listener = listener;
		this.scrawlView = scrawlView;
		initWindow(this);
	}

	/**
	 * Each of the seven views gets its own ImgViewClick bound to this window; existsAble later
	 * needs every one of them to carry a tag.
	 */
	private void initWindow(final PalettePopupWindow popupWindow) {
		View view = popupWindow.getContentView();

		smallSize = (ImageView) view.findViewById(R.id.smallsize);
		smallSize.setOnClickListener(new ImgViewClick(popupWindow));
		normalSize = (ImageView) view.findViewById(R.id.normalsize);
		normalSize.setOnClickListener(new ImgViewClick(popupWindow));
		bigSize = (ImageView) view.findViewById(R.id.bigsize);
		bigSize.setOnClickListener(new ImgViewClick(popupWindow));

		whiteColor = (ImageView) view.findViewById(R.id.whitecolor);
		whiteColor.setOnClickListener(new ImgViewClick(popupWindow));
		redColor = (ImageView) view.findViewById(R.id.redcolor);
		redColor.setOnClickListener(new ImgViewClick(popupWindow));
		blackColor = (ImageView) view.findViewById(R.id.blackcolor);
		blackColor.setOnClickListener(new ImgViewClick(popupWindow));
		yellowColor = (ImageView) view.findViewById(R.id.yellowcolor);
		yellowColor.setOnClickListener(new ImgViewClick(popupWindow));

	}

	/**
	 * Returns true only when at least one size view and one colour view are tagged "1". For
	 * example, smallSize at "1" and redColor at "1" give true, and a size alone gives false.
	 * getTag().toString() throws if a view has never had a tag set.
	 */
	private boolean existsAble() {
		boolean flag = false;
		boolean sizeFlag = false;
		boolean colorFlag = false;

		if (smallSize.getTag().toString().equals("1")) {
			sizeFlag = true;
		}
		if (normalSize.getTag().toString().equals("1")) {
			sizeFlag = true;
		}

		if (bigSize.getTag().toString().equals("1")) {
			sizeFlag = true;
		}

		if (whiteColor.getTag().toString().equals("1")) {
			colorFlag = true;
		}
		if (redColor.getTag().toString().equals("1")) {
			colorFlag = true;
		}
		if (blackColor.getTag().toString().equals("1")) {
			colorFlag = true;
		}
		if (yellowColor.getTag().toString().equals("1")) {
			colorFlag = true;
		}

		if (sizeFlag == true && colorFlag == true) {
			flag = true;
		}

		return flag;
	}

	class ImgViewClick implements View.OnClickListener {
		PalettePopupWindow popWindow;

		public ImgViewClick(PalettePopupWindow popupWindow) {
			this.popWindow = popupWindow;
		}

		@Override
		public void onClick(View v) {
			// Each case stores its value in MySet, shows the picked button with its "2" drawable
			// and the others with "1" drawables, and tags the pick "1".
			switch (v.getId()) {
			case R.id.smallsize: // 小画笔
				smallSize.setImageResource(R.drawable.smallsize2);
				normalSize.setImageResource(R.drawable.normalsize1);
				bigSize.setImageResource(R.drawable.bigsize1);

				smallSize.setTag("1");
				normalSize.setTag("0");
				bigSize.setTag("0");

				// Widths are 2, 4 and 8 for small, normal and big; the colour cases store Android
				// Color constants in MySet.myFcolor.
				MySet.width = 2;
				break;
			case R.id.normalsize:// 中画笔
				smallSize.setImageResource(R.drawable.smallsize1);
				normalSize.setImageResource(R.drawable.normalsize2);
				bigSize.setImageResource(R.drawable.bigsize1);

				smallSize.setTag("0");
				normalSize.setTag("1");
				bigSize.setTag("0");

				MySet.width = 4;
				break;
			case R.id.bigsize:// 大画笔
				smallSize.setImageResource(R.drawable.smallsize1);
				normalSize.setImageResource(R.drawable.normalsize1);
				bigSize.setImageResource(R.drawable.bigsize2);

				smallSize.setTag("0");
				normalSize.setTag("0");
				bigSize.setTag("1");

				MySet.width = 8;
				break;

			case R.id.whitecolor:// 画笔白色
				whiteColor.setImageResource(R.drawable.white2);
				redColor.setImageResource(R.drawable.red1);
				blackColor.setImageResource(R.drawable.black1);
				yellowColor.setImageResource(R.drawable.yellow1);
				MySet.myFcolor = Color.WHITE;

				whiteColor.setTag("1");
				redColor.setTag("0");
				blackColor.setTag("0");
				yellowColor.setTag("0");

				break;
			case R.id.redcolor:// 画笔红色
				whiteColor.setImageResource(R.drawable.white1);
				redColor.setImageResource(R.drawable.red2);
				blackColor.setImageResource(R.drawable.black1);
				yellowColor.setImageResource(R.drawable.yellow1);
				MySet.myFcolor = Color.RED;

				whiteColor.setTag("0");
				redColor.setTag("1");
				blackColor.setTag("0");
				yellowColor.setTag("0");

				break;
			case R.id.blackcolor:// 画笔黑色
				whiteColor.setImageResource(R.drawable.white1);
				redColor.setImageResource(R.drawable.red1);
				blackColor.setImageResource(R.drawable.black2);
				yellowColor.setImageResource(R.drawable.yellow1);
				MySet.myFcolor = Color.BLACK;

				whiteColor.setTag("0");
				redColor.setTag("0");
				blackColor.setTag("1");
				yellowColor.setTag("0");

				break;
			case R.id.yellowcolor:// 画笔黄色
				whiteColor.setImageResource(R.drawable.white1);
				redColor.setImageResource(R.drawable.red1);
				blackColor.setImageResource(R.drawable.black1);
				yellowColor.setImageResource(R.drawable.yellow2);
				MySet.myFcolor = Color.YELLOW;

				whiteColor.setTag("0");
				redColor.setTag("0");
				blackColor.setTag("0");
				yellowColor.setTag("1");

				break;
			}

			// This reset runs after every case, and also for an id that matches no case, so
			// afterwards every image shows its "1" drawable and every tag is "0"; only the MySet
			// values remain from the choice.
			smallSize.setImageResource(R.drawable.smallsize1);
			normalSize.setImageResource(R.drawable.normalsize1);
			bigSize.setImageResource(R.drawable.bigsize1);

			whiteColor.setImageResource(R.drawable.white1);
			redColor.setImageResource(R.drawable.red1);
			blackColor.setImageResource(R.drawable.black1);
			yellowColor.setImageResource(R.drawable.yellow1);

			smallSize.setTag("0");
			normalSize.setTag("0");
			bigSize.setTag("0");

			whiteColor.setTag("0");
			redColor.setTag("0");
			blackColor.setTag("0");
			yellowColor.setTag("0");

			if (popWindow != null && popWindow.isShowing()) {
				// Enters edit mode only once: if the activity's static isEdit is false, this sets
				// the full-screen draw flag and isEdit and calls answerMax(0). clickDrawMenuFlag
				// is set either way before the popup is dismissed.
				if (RealTimeAnswerPADPaintActivity.isEdit == false) {
					// 进入编辑状态并全屏画板
					MySet.drawFullFlag = true;
					RealTimeAnswerPADPaintActivity.isEdit = true;
					listener.answerMax(0);
				}
				MySet.clickDrawMenuFlag = true;
				popWindow.dismiss();
			} else {
				// When the popup is not showing, a click clears the edit state instead.
				RealTimeAnswerPADPaintActivity.isEdit = false;
			}

			// Toggles on every click, so two clicks restore its earlier value.
			RealTimeAnswerPADPaintActivity.clickAgainScrawFlag = !RealTimeAnswerPADPaintActivity.clickAgainScrawFlag;

			// Set on every click whatever branch ran; what tool 6 means is decided by DrawBoard.
			paintView.activeTool = 6;

		}
	}
}
