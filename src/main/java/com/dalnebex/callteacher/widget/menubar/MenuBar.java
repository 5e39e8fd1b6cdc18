/*
 * Horizontal radio group that builds one equally wide, centered button per label; init rebuilds
 * the buttons, and selected checks one by index because each button's id is its array position.
 */
package com.dalnebex.callteacher.widget.menubar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.DensityUtil;

/** 筛选条件信息区域。如：年级，学期，科目等控件
 * 
 */
public class MenuBar extends RadioGroup {
	// 标题项高度
	private final int MINHEIGHT = 40;
	/**
	 * Minimum button height in pixels, converted once from the 40 dp constant using the
	 * constructing context's screen density.
	 */
	private int minH = 0;

	public MenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		minH = com.dalnebex.callteacher.utils.DensityUtil.dip2px(context, MINHEIGHT);
	}

	/**
	 * 初始化菜单项
	 * 
	 * @param menu
	 */
	public void init(String[] menu) {
		// Clearing first lets init run again with new labels without keeping old buttons; an empty
		// array leaves the group empty.
		removeAllViews();
		for (int i = 0; i < menu.length; i++) {
			RadioButton rb = new RadioButton(getContext());
			rb.setId(i);
			rb.setText(menu[i]);
			rb.setBackgroundResource(R.drawable.gray_rect_btn_filter);
			rb.setButtonDrawable(android.R.color.transparent);
			ColorStateList csl = this.getResources().getColorStateList(R.color.text_check_white_black_inverse);
			rb.setTextColor(csl);
			rb.setGravity(Gravity.CENTER);
			// Zero width with weight 1 splits the row evenly, so three labels each get a third of
			// the width.
			RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1f;
			rb.setMinHeight(minH);
			addView(rb, layoutParams);
		}
	}

	// 菜单项的 id 即其下标
	public void selected(int position) {
		check(position);
	}
}
