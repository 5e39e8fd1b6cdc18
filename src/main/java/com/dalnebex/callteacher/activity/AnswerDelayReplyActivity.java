/*
 * Builds a follow-up to a question from trimmed text and an optional image, then uploads it as a
 * multipart form. An image comes from the camera or the gallery into a new file at savePath. A
 * worker thread hands that file to OriginalSystemCamera, then the editor activity opens, and only
 * after the editor returns RESULT_OK is the thumbnail shown. Worker threads never touch views;
 * they send messages to mHandler, which updates the menu title, the submit button and the progress
 * dialog on the main thread. savePath is the shared record of the current image. Leaving with
 * unsent text or an existing image asks for confirmation, and confirming deletes the image file.
 */
package com.dalnebex.callteacher.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jxl.netframe.ProcessListener;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.utils.CacheFileDirUtil;
import com.dalnebex.callteacher.utils.MultipartUtil;
import com.dalnebex.callteacher.utils.OriginalSystemCamera;
import com.dalnebex.callteacher.utils.PreferencesUtil;
import com.dalnebex.callteacher.widget.EditTextMFilter;
import com.dalnebex.callteacher.widget.MessageDialogYesNo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AnswerDelayReplyActivity extends BaseActivityNoActionBar implements
		View.OnClickListener,OriginalSystemCamera.IntentDispatcher {
	
	private EditText requestTxt;
	private ImageView takePic;
	private View picDel;
	private View submit;
	private OriginalSystemCamera camera;
	private ScrollView mScrollView;
	/**
	 * The chooser dialog is built on first use and then reused.
	 */
	private Dialog d=null;
	/**
	 * Path of the current image file in the image cache dir; it is empty or null when no image was
	 * picked.
	 */
	private String savePath;
	private ProgressDialog pbDialog;
	/**
	 * Message sent once the camera result has been processed on the worker thread.
	 */
	private final int PICTURE_READY=0x41;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer_delay_reply);
		_initMenu();
		initView();
	}

	@Override
	protected PageInfo trackPage() {
		return new PageInfo("追问", "/AnswerLimitReply");
	}
	
	private void _initMenu() {
		MenuBar menu=getMenu();
		menu.setTitle(getString(R.string.string_answer_reply));
		menu.menu_left_btn.setText(getString(R.string.string_back));
		menu.menu_left_btn.setOnClickListener(this);
	}
	
	/**
	 * Deletes the file before clearing the path, because afterwards the path is gone and the file
	 * could no longer be found.
	 */
	private void reset(){
		clearData();
		savePath="";
	}
	
	private void clearData(){
		if(!TextUtils.isEmpty(savePath)){
			File f=new File(savePath);
			f.delete();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_btn:
			if(checkData()){
				replyQuestion();
			}
			break;
		case R.id.iv_take_phone:
			showPhotoItem();
			break;
		case R.id.iv_pic_del:
			// savePath is left set here, but checkData and needAlert also test that the file
			// exists, so a deleted image counts as no image.
			File f=new File(savePath);
			if(f.exists()){
				f.delete();
			}
			takePic.setImageResource(R.drawable.camera_bg_normal);
			takePic.setScaleType(ImageView.ScaleType.FIT_XY);
			// Puts this listener back in place of picListener, so a tap opens the chooser again
			// instead of the viewer.
			takePic.setOnClickListener(this);
			picDel.setVisibility(View.GONE);
			break;
		case R.id.menu_left:
			if(needAlert()){
				MessageDialogYesNo dialog=new MessageDialogYesNo(this);
				dialog.build(new MessageDialogYesNo.MessageDialogListener() {
					
					@Override
					public void confirm() {
						if(!TextUtils.isEmpty(savePath)){
							File f=new File(savePath);
							if(f.exists()){
								f.delete();
							}
						}
						// Confirming removes the pending image and reports cancellation to the
						// caller.
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
					
					@Override
					public void cancel() {
						
					}
				}, getString(R.string.string_confirm), getString(R.string.cancel))
				.setContent("取消限时答疑追问？")
				.showAtLocation((View) findViewById(R.id.ll_root), Gravity.CENTER, 0, 0);
			}else{
				finish();
			}
			break;
		default:
			break;
		}
		
	}
	
	private void showPhotoItem(){
		if(d==null){
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle("请选择图片");
			builder.setItems(new String[]{"启动照相机","手机相册"}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						if(camera==null){
							camera=new OriginalSystemCamera(AnswerDelayReplyActivity.this,AnswerDelayReplyActivity.this);
						}
						// Each choice gets a new file named by the current time in milliseconds
						// plus ".jpg", so repeated picks do not overwrite an earlier file.
						savePath=CacheFileDirUtil.getInstance().getImageCacheDir()+"/"+System.currentTimeMillis()+".jpg";
						camera.takePicture(Uri.fromFile(new File(savePath)));
						break;
					case 1:
						if(camera==null){
							camera=new OriginalSystemCamera(AnswerDelayReplyActivity.this,AnswerDelayReplyActivity.this);
						}
						savePath=CacheFileDirUtil.getInstance().getImageCacheDir()+"/"+System.currentTimeMillis()+".jpg";
						camera.selectPicture(Uri.fromFile(new File(savePath)));
						break;
					default:
						break;
					}
				}
			});
			d=builder.create();
		}
		// The isShowing check keeps repeated taps from showing the reused dialog twice.
		if(!d.isShowing()){
			d.show();
		}
	}
	
	/**
	 * Request code for the editor; onActivityResult tests it before asking the camera whether the
	 * code is its own.
	 */
	private final int PROCESS_PIC_REQUEST_CODE=0x11;
	private void replyQuestion(){
		// Submit stays disabled and the menu shows progress until mHandler gets START_ACTIVITY or
		// GETDATA_FAILED.
		getMenu().progress(true);
		submit.setEnabled(false);
		final Map<String,String> paramsMap = new HashMap<String, String>();
		paramsMap.put("qid", getIntent().getStringExtra("QUESTIONID"));
		String text=requestTxt.getText().toString().trim();
		if(!TextUtils.isEmpty(text)){
			paramsMap.put("content",text);
		}
		final Map<String,String> filePath=new HashMap<String, String>();
		// The image is sent under the field "f1" only if the file still exists.
		if(!TextUtils.isEmpty(savePath)){
			File f=new File(savePath);
			if(f.exists()){
				filePath.put("f1", savePath);
			}
		}
		// The stored token is appended as a query parameter after any "Bearer " prefix is removed.
		final String url="https://service.example/zyb/api/plusask?access_token="+PreferencesUtil.getAccessToken(this).replace("Bearer ", "");
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				MultipartUtil.doPostRequestWithFormData(url, paramsMap, filePath, new ProcessListener() {
					
					@Override
					public void upBufferd(RequestParameter rp, long real, long total) {
						// Byte counts become arg1 and arg2 so the handler can build a percentage;
						// the cast to int is applied to each count.
						mHandler.sendMessage(mHandler.obtainMessage(UPDATE_PERCETN,(int)real,(int)total));
					}
					
					@Override
					public void retry(RequestParameter rp, int count, Exception e) {
						
					}
					
					@Override
					public void finished(RequestParameter rp, String result) {
						try{
							// Success uses the same zero resCode substring test as the complaint
							// screen.
							if(result.contains("<resCode>0</resCode>")){
								mHandler.sendEmptyMessage(START_ACTIVITY);
							}else{
								mHandler.sendMessage(mHandler.obtainMessage(GETDATA_FAILED, "暂时不能追问."));
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					
					@Override
					public void failed(RequestParameter rp, Exception e) {
						try{
							// If the exception has no message, the default text is shown instead.
							mHandler.sendMessage(mHandler.obtainMessage(GETDATA_FAILED, e.getMessage()!=null?e.getMessage():"暂时不能追问."));
						}catch(Exception e2){
							e2.printStackTrace();
						}
					}
					
					@Override
					public void downBufferd(RequestParameter rp, long real, long total) {
						
					}
					
					@Override
					public void canceled(RequestParameter rp) {
						
					}
				});
			}
		}).start();
		
	}
	
	private static final int START_ACTIVITY = 0x11;
	private static final int UPDATE_PERCETN = 0x22;
	private static final int GETDATA_FAILED = 0x12;
	private static final int GETDATA_INIT = 0x13;
	private static final int GETDATA_EXPIRE = 0x14;
	/**
	 * The Handler is created in a field initializer with no Looper given, so it is bound to the
	 * thread that constructs the activity, and its cases run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// super.dispatchMessage runs posted Runnables such as the delayed scroll and the
			// dialog dismiss. Those messages have what equal to 0, which matches no case below.
			super.dispatchMessage(msg);
			switch (msg.what) {
			case START_ACTIVITY:
				submit.setEnabled(true);
				getMenu().progress(false);
				// Puts back the plain title, replacing any percentage added during upload.
				getMenu().menu_title.setCurrentText(getString(R.string.string_request));
				setResult(Activity.RESULT_OK);
				AnswerDelayReplyActivity.this.finish();
				break;
			case GETDATA_FAILED:
				AlertUtils.showToast(AnswerDelayReplyActivity.this, msg.obj.toString());
				submit.setEnabled(true);
				getMenu().progress(false);
				getMenu().menu_title.setCurrentText(getString(R.string.string_request));
				break;
			case GETDATA_INIT:
				submit.setEnabled(true);
				getMenu().progress(false);
				getMenu().menu_title.setCurrentText(getString(R.string.string_request));
				break;
			case GETDATA_EXPIRE:
				submit.setEnabled(true);
				getMenu().progress(false);
				getMenu().menu_title.setCurrentText(getString(R.string.string_request));
				break;
			case UPDATE_PERCETN:
				getMenu().menu_title.setCurrentText(getString(R.string.string_request)
						+ ((int) (msg.arg1 * 100.0f / msg.arg2) + "%"));
				break;
			case PICTURE_READY:
				// Dismisses the compression dialog, then opens the editor on the same savePath in
				// edit mode.
				if(pbDialog!=null){
					pbDialog.dismiss();
				}
				Intent intent =new Intent(AnswerDelayReplyActivity.this,PictureProcessActivity.class);
				intent.putExtra(PictureProcessActivity.PICTURE_PATH, savePath);
				intent.putExtra(PictureProcessActivity.PROCESS_MODE,PictureProcessActivity.PROCESS_MODE_EDIT);
				startActivityForResult(intent, PROCESS_PIC_REQUEST_CODE);
				break;
			}
		}
	}; 
	
	/**
	 * Valid only when a question id exists and either the image file exists or the trimmed text is
	 * non-empty; each failing case shows its own toast.
	 */
	private boolean checkData(){
		boolean r=false;
		String qid=getIntent().getStringExtra("QUESTIONID");
		if(TextUtils.isEmpty(qid)){
			AlertUtils.showToast(this, "暂时不能追问");
			Log.d(getClass().getName(), "question id is null");
		}else{
			String text=requestTxt.getText().toString().trim();
			if(!TextUtils.isEmpty(savePath)&&(new File(savePath)).exists()){
				r=true;
			}else if(!TextUtils.isEmpty(text)){
				r=true;
			}else{
				AlertUtils.showToast(this, "请输入追问内容");
			}
		}
		return r;
	}
	
	/**
	 * Used once an image is attached: a tap opens the picture in view mode rather than the
	 * chooser.
	 */
	private View.OnClickListener picListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(AnswerDelayReplyActivity.this,PictureProcessActivity.class);
			intent.putExtra(PictureProcessActivity.PICTURE_PATH, savePath);
			intent.putExtra(PictureProcessActivity.PROCESS_MODE,PictureProcessActivity.PROCESS_MODE_VIEW);
			startActivity(intent);
		}
	};
	
	private void initView(){
		takePic=(ImageView) findViewById(R.id.iv_take_phone);
		requestTxt=(EditText) findViewById(R.id.et_text);
		picDel=findViewById(R.id.iv_pic_del);
		picDel.setOnClickListener(this);
		submit=findViewById(R.id.submit_btn);
		takePic.setOnClickListener(this);
		submit.setOnClickListener(this);
		mScrollView=(ScrollView) findViewById(R.id.sv_panel);
		requestTxt.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(300),
				new EditTextMFilter((TextView) findViewById(R.id.tv_limit), 300)
		});
		requestTxt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The scroll to the bottom runs 200 ms after the tap, through mHandler on the main
				// thread.
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				}, 200);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Uses the same confirmation as the menu back button, but confirming only deletes the
		// image and finishes without calling setResult.
		if(needAlert()){
			MessageDialogYesNo dialog=new MessageDialogYesNo(this);
			dialog.build(new MessageDialogYesNo.MessageDialogListener() {
				
				@Override
				public void confirm() {
					if(!TextUtils.isEmpty(savePath)){
						File f=new File(savePath);
						if(f.exists()){
							f.delete();
						}
					}
					finish();
				}
				
				@Override
				public void cancel() {
					
				}
			}, getString(R.string.string_confirm), getString(R.string.cancel))
			.setContent("取消限时答疑追问？")
			.showAtLocation((View) findViewById(R.id.ll_root), Gravity.CENTER, 0, 0);
		}else{
			super.onBackPressed();
		}
	}
	
	/**
	 * Uses the same content rule as checkData, without the question id check.
	 */
	private boolean needAlert(){
		boolean r=false;
		String text=requestTxt.getText().toString().trim();
		if((!TextUtils.isEmpty(savePath)&&(new File(savePath)).exists())){
			r=true;
		}else if(!TextUtils.isEmpty(text)){
			r=true;
		}else{
			r=false;
		}
		return r;
	}
	
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Any result other than OK, from the camera, the gallery or the editor, calls reset, which
		// deletes the image file and clears the path.
		if(resultCode==Activity.RESULT_OK){
			if(requestCode==PROCESS_PIC_REQUEST_CODE){
				// If the edited file cannot be decoded, b is null and the thumbnail and listeners
				// stay as they were.
				Bitmap b=BitmapFactory.decodeFile(savePath);
				if(b!=null){
					takePic.setImageBitmap(b);
					takePic.setScaleType(ImageView.ScaleType.CENTER_CROP);
					picDel.setVisibility(View.VISIBLE);
					takePic.setOnClickListener(picListener);
				}
			}else{
				// Other request codes are handled only when the camera recognises them as its own.
				if(camera!=null&&camera.isActivityResult(requestCode)){
					// The dialog is created once and cannot be cancelled, so it stays up until the
					// worker thread reports back through mHandler.
					if(pbDialog==null){
						pbDialog=new ProgressDialog(this);
						pbDialog.setMessage("正在压缩图片...");
						pbDialog.setIndeterminate(true);
						pbDialog.setCancelable(false);
					}
					if(!pbDialog.isShowing()){
						pbDialog.show();
					}
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// A true return leads to the editor through PICTURE_READY; otherwise
							// the dialog is dismissed by a Runnable posted to the main thread.
							if(camera.onActivityResult(requestCode, resultCode, data)){
								mHandler.sendEmptyMessage(PICTURE_READY);
							}else{
								mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										pbDialog.dismiss();
									}
								});
							}
						}
					}).start();
				}
			}
		}else{
			reset();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
	@Override
	protected void onPause() {
		// The keyboard is hidden before the activity pauses, using the text box's window token.
		closeKeyboard();
		super.onPause();
	}
	
	/**
	 * 关闭键盘.
	 * */
	private void closeKeyboard(){
		InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(requestTxt.getWindowToken(), 0);
	}
}
