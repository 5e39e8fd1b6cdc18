/*
 * Shows a non-cancelable alert titled with the given text; its single button closes the alert and
 * broadcasts a request to close the paint screen.
 */
package com.dalnebex.answeronline.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.dalnebex.answeronline.android.utils.Constant;

/**
 * 老师提出关闭答疑的窗体显示,显示 , 关闭,退出答疑区. 
 * 
 */
public class TeacherExitAnswerAlertWindow {
	private AlertDialog dialog;
	Context		mContext;
	View 		view;

	public TeacherExitAnswerAlertWindow(Context mContext){
		this.mContext = mContext;
	}
	
	/**
    *显示老师退出答疑的提示, 点击后离开答疑教室.   
    */
	public void openWindow(final String content){		
		DialogInterface.OnClickListener onStartAnswer = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						closePaint();
					}
			};
			// Each call builds and shows a new dialog and replaces the stored reference;
			// setCancelable(false) leaves the button as the only way to close it.
			dialog = new AlertDialog.Builder(mContext).setTitle(content)
					.setPositiveButton("离开答疑教室", onStartAnswer)
					.setCancelable(false).create();
			dialog.show();
	}
	
	/**
	 * 当点击 "离开答疑教室" 的时候才会调用里面的内容 , 调用了就让画板端执行退出答疑区的操作
	 */
	private void closePaint(){
		// Same broadcast as AnswerTExcWindow sends: Constant.CONNECTIVITY_ACTION with MODE
		// closeMode, through the application context.
		Intent intent	= new Intent(Constant.CONNECTIVITY_ACTION);
		intent.putExtra("MODE", "closeMode");
		intent.putExtra("closePaint", "closePaint");
		mContext.getApplicationContext().sendBroadcast(intent);
	}
	
}
