/*
 * Shows a picture from a file path passed in the intent, either just for viewing or for editing on
 * a GraffitiWall. In edit mode the user crops first, then draws or erases, and the status field
 * gates which buttons have an effect. Save, or complete while drawing, renders the result on a
 * background thread. The result comes back through mHandler on the main thread: success returns
 * RESULT_OK and finishes, failure re-enables the buttons. View mode hides the control bar, so the
 * picture cannot be changed.
 */
package com.dalnebex.callteacher.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.widget.graffitiwall.GraffitiWall;

public class PictureProcessActivity extends BaseActivityNoActionBar implements View.OnClickListener {
	private final int CLIP = 1;
	private final int GRAFFITI = 2;
	private final int VIEW = 0;
	/**
	 * Holds VIEW, CLIP or GRAFFITI; eraser acts only in GRAFFITI, and complete acts only in CLIP
	 * or GRAFFITI.
	 */
	private int status = 0; // 0:only view 1:clip 2:draw
	/**
	 * Intent extra keys; a missing PROCESS_MODE defaults to view mode.
	 */
	public static String PICTURE_PATH = "PICTURE_PATH";
	public static String PROCESS_MODE = "PROCESS_MODE";
	public static int PROCESS_MODE_VIEW = 1;
	public static int PROCESS_MODE_EDIT = 2;
	private GraffitiWall fw;
	private String resoucrePath;
	private Button clip;
	private Button eraser;
	private Button graffiti;
	private Button ok;
	private Button save;
	private TextView statusTV;
	private View control;

	// 17: 图片生成成功, 18: 图片生成失败
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case 17:
				save.setEnabled(true);
				setResult(RESULT_OK);
				finish();
				break;
			case 18:
				save.setEnabled(true);
				ok.setEnabled(true);
				AlertUtils.showToast(PictureProcessActivity.this, "保存失败！");
				statusTV.setText("绘图");
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createMenu = false;
		// Called after super.onCreate but before setContentView, which is the order window
		// features need.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_picture_process);
		initView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_clip:
			// Tapping crop again while already cropping is ignored, so the crop is not restarted.
			if (status != CLIP) {
				status = CLIP;
				statusTV.setText("裁剪");
				fw.clipPicture();
			}
			break;

		case R.id.btn_graffiti:
			status = GRAFFITI;
			statusTV.setText("绘图");
			fw.graffitiPicture(GraffitiWall.GFMode.PENCIL);
			break;
		case R.id.btn_eraser:
			if (status == GRAFFITI) {

				// Eraser has no effect while cropping or viewing; the pencil must be chosen first.
				fw.graffitiPicture(GraffitiWall.GFMode.ERASER);
			}
			break;
		case R.id.btn_save:
			// Disabled so a second concurrent build cannot start; it is re-enabled only on
			// failure, since success finishes the activity.
			v.setEnabled(false);
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Runs off the main thread; a null or empty path from the build counts as
					// failure.
					String path = fw.bulidBitmap(resoucrePath);
					if (!TextUtils.isEmpty(path)) {
						Log.e("", "bulid success!");
						mHandler.sendMessage(mHandler.obtainMessage(17, path));
					} else {
						mHandler.sendMessage(mHandler.obtainMessage(18, path));
						Log.e("", "bulid failed!");
					}
				}
			}).start();

			break;
		case R.id.btn_complete:
			// In CLIP, complete applies the crop and moves to drawing; in GRAFFITI it builds the
			// image as save does; in VIEW it does nothing.
			if (status == CLIP) {
				fw.complete();
				status = GRAFFITI;
				statusTV.setText("绘图");
			} else if (status == GRAFFITI) {
				v.setEnabled(false);
				statusTV.setText("正在生成图片...");
				new Thread(new Runnable() {

					@Override
					public void run() {
						String path = fw.bulidBitmap(resoucrePath);
						if (!TextUtils.isEmpty(path)) {
							Log.e("", "bulid success!");
							mHandler.sendMessage(mHandler.obtainMessage(17, path));
						} else {
							mHandler.sendMessage(mHandler.obtainMessage(18, path));
							Log.e("", "bulid failed!");
						}
					}
				}).start();
			}
			break;

		default:
			break;
		}

	}

	@Override
	protected PageInfo trackPage() {
		int mode = getIntent().getIntExtra(PROCESS_MODE,PROCESS_MODE_VIEW);
		// Any mode other than PROCESS_MODE_EDIT is tracked as viewing.
		return mode == PROCESS_MODE_EDIT ? new PageInfo("图片编辑", "/PictureEdit") : new PageInfo("图片查看", "/PictureView");
	}

	private void initView() {
		resoucrePath = getIntent().getStringExtra(PICTURE_PATH);
		int mode=getIntent().getIntExtra(PROCESS_MODE, PROCESS_MODE_VIEW);
		// With no path or an undecodable file, the activity finishes before any listener is
		// attached, so no click can reach the unbound view fields.
		if (TextUtils.isEmpty(resoucrePath)) {
			AlertUtils.showToast(this, "choose a picture first.");
			finish();
		} else {
			Bitmap bp = BitmapFactory.decodeFile(resoucrePath);
			if (bp == null) {
				AlertUtils.showToast(this, "加载图片失败。");
				finish();
			} else {
				fw = (GraffitiWall) this.findViewById(R.id.gfwall);
				fw.setImageBitmap(bp);
				clip = (Button) this.findViewById(R.id.btn_clip);
				eraser = (Button) this.findViewById(R.id.btn_eraser);
				graffiti = (Button) this.findViewById(R.id.btn_graffiti);
				ok = (Button) this.findViewById(R.id.btn_complete);
				save = (Button) this.findViewById(R.id.btn_save);
				statusTV = (TextView) this.findViewById(R.id.tv_status);
				control = this.findViewById(R.id.ll_control);
				// Edit mode starts in cropping with controls visible; view mode hides the control
				// bar entirely.
				if(mode==PROCESS_MODE_EDIT){
					status = CLIP;
					fw.clipPicture();
					control.setVisibility(View.VISIBLE);
					statusTV.setText("裁剪");
				}else{
					status=VIEW;
					control.setVisibility(View.GONE);
				}


				clip.setOnClickListener(this);
				eraser.setOnClickListener(this);
				graffiti.setOnClickListener(this);
				ok.setOnClickListener(this);
				save.setOnClickListener(this);
			}

		}
	}

}
