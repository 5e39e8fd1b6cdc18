/*
 * TextView subclass implementing View.OnClickListener with an empty onClick; the two-argument
 * constructor lets layouts inflate it from XML.
 */
package com.dalnebex.answeronline.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * 使用自定义的view来完成按钮,目的是统一元素并形成一个整体.
 */
public class GradeButton extends TextView implements View.OnClickListener {
	
	private final String TAG = "GradeButton";

	public GradeButton(Context context,AttributeSet attrs) {
		super(context,attrs);
	}

	@Override
	public void onClick(View v) {
	}


}
