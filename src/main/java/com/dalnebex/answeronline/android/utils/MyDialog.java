/*
 * Shows a loading dialog that the user cannot cancel, whose image view cycles through eight
 * drawable frames. show() queues a SUCCESS message and then shows the dialog. Each time the
 * handler gets that message it draws the current frame, advances count, and queues the next
 * message 100 ms later for as long as the dialog is showing. dismiss() cancels the dialog, so the
 * loop stops at its next tick. readBitMap decodes each frame from its raw resource stream.
 */
package com.dalnebex.answeronline.android.utils;

import java.io.IOException;
import java.io.InputStream;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnebex.callteacher.mobile.R;

public class MyDialog {
	public static final int SUCCESS = 111;
	int[] array = new int[] { R.drawable.round1, R.drawable.round2,
			R.drawable.round3, R.drawable.round4, R.drawable.round5,
			R.drawable.round6, R.drawable.round7, R.drawable.round8 };
	Dialog dialog;
	Context context;
	View dialogView;
	ImageView imageView;
	private int count = 0;
	LayoutInflater lInflater;
	/**
	 * Each SUCCESS message draws one frame and re-posts itself 100 ms later while the dialog is
	 * showing, so the loop stops on its own after cancel.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				// count wraps before it is used as an index, so the frames run 0..7 and then start
				// again; after frame 7 has drawn, count is 8 and is reset to 0 on the next tick.
				if (count >= 8) {
					count = 0;
				}
				imageView.setImageBitmap(readBitMap(context, array[count]));
				count++;
				if (dialog.isShowing()) {
					handler.sendEmptyMessageDelayed(SUCCESS, 100);
				}
				break;

			default:
				break;
			}

		}
	};

	public MyDialog(Context context) {
		this.context = context;
		lInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogView = lInflater.inflate(R.layout.dialog, null);
		imageView = (ImageView) dialogView.findViewById(R.id.imageView1);
		dialog = new Dialog(context, R.style.CustomProgressDialog);
		// Back presses and outside touches do not close the dialog, so only dismiss() ends it and
		// with it the frame loop.
		dialog.setCancelable(false);
		dialog.addContentView(dialogView, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	public MyDialog(Context context, String msg) {
		this(context);
		// The view is looked up through the dialog, so the inflated layout must contain
		// dialog_text or tView is null.
		TextView tView = (TextView) dialog.findViewById(R.id.dialog_text);
		tView.setText(msg);
	}

	public void show() {
		handler.sendEmptyMessage(SUCCESS);
		dialog.show();
	}

	public void dismiss() {
		try {
			// Any Throwable from cancel() is swallowed, so callers never see a failure here.
			dialog.cancel();
		} catch (Throwable e) {
		}
	}

	public boolean isShow() {
		return dialog.isShowing();
	}

	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片
		InputStream is = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}
}
