/*
 * A small replacement of an outside library (SlidingMenu, com.jeremyfeinstein.slidingmenu.lib),
 * which Maven Central does not serve. Only the members the app calls are here. The menu (behind
 * view) lies under the content (above view); showing the menu moves the content right by the
 * menu's width, at once (no sliding animation). A horizontal swipe on the content opens or closes the menu,
 * as the touch mode allows, and a tap on the moved content closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	/** Width of the left edge that opens the menu in TOUCHMODE_MARGIN, in dp. */
	private static final int MARGIN_DP = 48;

	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen);
	}

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private int mBehindWidth = LayoutParams.MATCH_PARENT;
	private boolean mMenuShowing;
	private int mShadowWidth;
	private Drawable mShadow;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private CanvasTransformer mTransformer;
	private float mDownX, mDownY;
	private boolean mTracking;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(mBehindWidth, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
		update();
	}

	/** Used by SlidingFragmentActivity: the view behind the content. */
	public void setMenu(View menu) {
		mBehind.removeAllViews();
		mBehind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Used by SlidingFragmentActivity: the content view. */
	public void setContent(View content) {
		mAbove.removeAllViews();
		mAbove.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setBehindWidth(int width) {
		mBehindWidth = width;
		mBehind.getLayoutParams().width = width;
		mBehind.requestLayout();
		update();
	}

	/** The fade darkens a partly open menu; this menu is only ever shut or open, so none shows. */
	public void setFadeEnabled(boolean enabled) {
	}

	/** See setFadeEnabled. */
	public void setFadeDegree(float degree) {
	}

	/** How far the menu moves along while sliding; this menu does not slide, so it has no effect. */
	public void setBehindScrollScale(float scale) {
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadow = getContext().getResources().getDrawable(resId);
		invalidate();
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setBehindCanvasTransformer(CanvasTransformer transformer) {
		mTransformer = transformer;
		invalidate();
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		mMenuShowing = true;
		update();
	}

	public void showContent() {
		mMenuShowing = false;
		update();
	}

	private int menuWidth() {
		return mBehindWidth >= 0 ? mBehindWidth : getWidth();
	}

	/** Places the content and the menu for the current state. */
	private void update() {
		mBehind.setVisibility(mMenuShowing ? VISIBLE : INVISIBLE);
		mAbove.setTranslationX(mMenuShowing ? menuWidth() : 0);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		update();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child != mBehind) {
			return super.drawChild(canvas, child, drawingTime);
		}
		int save = canvas.save();
		if (mTransformer != null) {
			// The menu is drawn only while it shows, and then it is fully open.
			mTransformer.transformCanvas(canvas, 1f);
		}
		boolean more = super.drawChild(canvas, child, drawingTime);
		canvas.restoreToCount(save);
		return more;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mMenuShowing && mShadow != null && mShadowWidth > 0) {
			int left = (int) mAbove.getTranslationX();
			mShadow.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = ev.getY();
			// While the menu shows, a touch on the moved content belongs to the menu.
			mTracking = mMenuShowing ? x >= mAbove.getTranslationX()
					: mTouchModeAbove == TOUCHMODE_FULLSCREEN
							|| (mTouchModeAbove == TOUCHMODE_MARGIN
									&& x <= MARGIN_DP * getResources().getDisplayMetrics().density);
			return mTracking && mMenuShowing;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			return mTracking && Math.abs(x - mDownX) > slop && Math.abs(x - mDownX) > Math.abs(ev.getY() - mDownY);
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mTracking) {
			return false;
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP) {
			mTracking = false;
			float dx = ev.getX() - mDownX;
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (mMenuShowing && dx < slop) {
				showContent();
			} else if (!mMenuShowing && dx > slop) {
				showMenu();
			}
		} else if (action == MotionEvent.ACTION_CANCEL) {
			mTracking = false;
		}
		return true;
	}
}
