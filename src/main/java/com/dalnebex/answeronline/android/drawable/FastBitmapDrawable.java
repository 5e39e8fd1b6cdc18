/*
 * Wraps one bitmap as a Drawable whose intrinsic size is the bitmap's own, so views lay it out at
 * that size, and draws it unscaled.
 */
package com.dalnebex.answeronline.android.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap at its bounds' top left corner, unscaled.
 */
public class FastBitmapDrawable extends Drawable {

	private final Bitmap mBitmap;

	public FastBitmapDrawable(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	@Override
	public void draw(Canvas canvas) {
		// Larger bounds leave the rest blank; smaller bounds do not crop the bitmap.
		canvas.drawBitmap(mBitmap, getBounds().left, getBounds().top, null);
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}

	@Override
	public int getOpacity() {
		// Translucent, since the bitmap may hold transparent pixels.
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * Alpha and colour filters have no effect; drawing uses a null Paint.
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter filter) {
	}
}
