/*
 * Draws a vertical level bar from two bitmap resources and lets the user drag its level.
 * trackTouchEvent maps a touch's y position to progressed, and onTouchEvent then invalidates. Each
 * onDraw redraws both bitmaps and reports the current value to the listener. Listener updates
 * therefore arrive through drawing, with fromUser always true, including after setProgressed.
 */
package com.calvovel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalnebex.callteacher.mobile.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * 竖向SeekBar控件
 *
 */
public class VolumeSeekBar_N808 extends View {
	/**
	 * Upper end of the range; it must stay nonzero because both progressDraw and trackTouchEvent
	 * divide by it.
	 */
	private int progress_max = 100;
	private int progressed = 50;
	private Bitmap bg_bitmap, progress_bitmap;
	private OnSeekBarChangeListener mOnSeekBarChangeListener;

	/**
	 * Does not invalidate, so the bar only reflects the new range on the next draw.
	 */
	public void setProgressMax(int max) {
		this.progress_max = max;
	}

	public int getProgressMax() {
		return this.progress_max;
	}

	/**
	 * Not clamped to 0..progress_max; invalidate() makes the next draw show the value and notify
	 * the listener.
	 */
	public void setProgressed(int pressed) {
		this.progressed = pressed;
		this.invalidate();
	}

	public int getProgressed() {
		return this.progressed;
	}

	public VolumeSeekBar_N808(Context context) {
		super(context);
	}

	public VolumeSeekBar_N808(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VolumeSeekBar_N808(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		progressDraw(canvas);
		super.onDraw(canvas);
	}

	/**
	 * Decodes both bitmaps again on every call and recycles the previous pair first, so the fields
	 * only hold the latest pair.
	 */
	public void progressDraw(Canvas canvas) {
		if (bg_bitmap != null) {
			bg_bitmap.recycle();
		}
		InputStream is = getResources().openRawResource(
				R.drawable.eb_music_v_off);
		bg_bitmap = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		canvas.drawBitmap(bg_bitmap, 0, 0, null);

		if (progress_bitmap != null) {
			progress_bitmap.recycle();
		}
		is = getResources().openRawResource(R.drawable.eb_music_v_on);
		progress_bitmap = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Top edge of the filled part in pixels. With max 100 and progressed 50, ah = 9 +
		// 50*98/100 = 58, so the "on" image shows from 58 down. Progressed 0 gives 107, an empty
		// rectangle.
		int ah = 9 + (progress_max - progressed) * 98 / progress_max;
		Rect src_rect = new Rect(9, ah, 20, 106);
		Rect dis_rect = new Rect(10, ah, 20, 107);
		canvas.drawBitmap(progress_bitmap, src_rect, dis_rect, null);

		if (mOnSeekBarChangeListener != null) {
			mOnSeekBarChangeListener.onProgressChanged(this, getProgressed(),
					true);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			onStartTrackingTouch();
			trackTouchEvent(event);
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			trackTouchEvent(event);
			onStopTrackingTouch();
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			trackTouchEvent(event);
			// Keeps an enclosing view group from intercepting the rest of the drag, so move events
			// keep coming here.
			attemptClaimDrag();
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			onStopTrackingTouch();
			invalidate();
		} else {
			return super.onTouchEvent(event);
		}
		return true;
	}

	/*
	 * trackTouchEvent(MotionEvent)事件记录
	 */
	private void trackTouchEvent(MotionEvent event) {
		final int mPaddingTop = 9;
		final int mPaddingBottom = 106;
		final int y = (int) event.getY();
		int newProgress = 0;
		if (y < mPaddingTop) {
			// Ignore Y locations past the max.
			return;
		} else if (y > mPaddingBottom) {
			// Ignore Y locations past the min.
			return;
		} else {
			// Linear map of y in 9..106 to max..0. With max 100, y=9 gives 100, y=58 gives 100 -
			// 100*49/97 = 50, and y=106 gives 0. Touches outside the band leave progressed
			// unchanged.
			newProgress = progress_max - progress_max * (y - mPaddingTop) / 97;
		}
		progressed = newProgress;
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mOnSeekBarChangeListener = l;
	}

	void onStartTrackingTouch() {
		if (mOnSeekBarChangeListener != null) {
			mOnSeekBarChangeListener.onStartTrackingTouch(this);
		}
	}

	void onStopTrackingTouch() {
		if (mOnSeekBarChangeListener != null) {
			mOnSeekBarChangeListener.onStopTrackingTouch(this);
		}
	}

	/*
	 * 获取触摸事件
	 */
	private void attemptClaimDrag() {
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VolumeSeekBar_N808 seekBar, int progress,
				boolean fromUser);

		void onStartTrackingTouch(VolumeSeekBar_N808 seekBar);

		void onStopTrackingTouch(VolumeSeekBar_N808 seekBar);
	}
}
