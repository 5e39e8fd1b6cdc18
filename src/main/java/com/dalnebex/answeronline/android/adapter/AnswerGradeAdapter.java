/*
 * Binds grade items to GradeButton rows and marks which ones are shown as chosen. getView reuses a
 * cached holder, then setGradeBackground sets each row's text, background and text colour. Those
 * settings come from the item's type, the static fields sp, isGrade and isCheck in
 * MygradeActivity, and the grade id given to the constructor. Because those static fields are read
 * on every bind, the activity must update them before the list redraws for a new highlight to
 * appear.
 */
package com.dalnebex.answeronline.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dalnebex.answeronline.android.activity.MygradeActivity;
import com.dalnebex.answeronline.android.utils.ConstantVa;
import com.dalnebex.answeronline.android.view.GradeButton;
import com.dalnebex.answeronline.android.vo.AnswerGrade;
import com.dalnebex.callteacher.mobile.R;

/**
 * 年级类型适配器
 */
public class AnswerGradeAdapter extends ArrayAdapter<AnswerGrade>{

	private final String TAG = "AnswerGradeAdapter";
	private LayoutInflater mLayoutInflater;
	//上下文
	private Context context;
	//我的年级id值
	private int myGradeId;

	public AnswerGradeAdapter(Context _context, int gradeId){
		super(_context ,gradeId);
		context = _context;
		myGradeId = gradeId;
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.grade_childnode, null,
					false);
			viewHolder = new ViewHolder();
			viewHolder.btnGradeName = (GradeButton) convertView.findViewById(R.id.btn_gname);
			// Blue is only the starting colour, because setGradeBackground sets the colour again
			// on each bind.
			viewHolder.btnGradeName.setTextColor(ConstantVa.BLUE);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		AnswerGrade ag = (AnswerGrade) getItem(position);
		setGradeBackground(position, viewHolder, ag);
		// The button carries its AnswerGrade as a tag, so tap handling can read the grade from the
		// view.
		viewHolder.btnGradeName.setTag(ag);
		return convertView;
	}

	/**
     * 设置年级适配器背景
     * @param position
     * @param viewHolder
     * @param ag
     */
    private void setGradeBackground(int position, ViewHolder viewHolder,
			AnswerGrade ag) {
		// Only the types "小学" and "初中" are styled. For any other type nothing here touches the
		// button, so a recycled row keeps the previous item's text and look.
		if(ag.type.equals("小学")){
			viewHolder.btnGradeName.setText(ag.name);
			// A row is shown as picked when its position equals sp and isGrade names this same
			// type, so the same index in the other group stays plain.
			if (MygradeActivity.sp == position && MygradeActivity.isGrade.equals("小学")) {
				viewHolder.btnGradeName.setBackgroundResource(R.drawable.lan_1);
				viewHolder.btnGradeName.setTextColor(ConstantVa.WHITE);
			} else {
				viewHolder.btnGradeName
						.setBackgroundResource(R.drawable.lv_2);
				viewHolder.btnGradeName.setTextColor(ConstantVa.BLUE);
			}
			// This check runs after the first one and overrides it: with isCheck set, the user's
			// own grade is highlighted wherever sp points. For example, myGradeId 7 becomes "7"
			// and matches an item whose gradeId is "7".
			if ((ag.gradeId).equals(myGradeId + "") && MygradeActivity.isCheck)
			{
				viewHolder.btnGradeName.setBackgroundResource(R.drawable.lan_1);
				viewHolder.btnGradeName.setTextColor(ConstantVa.WHITE);
			}
		}else if (ag.type.equals("初中")) {
			viewHolder.btnGradeName.setText(ag.name);
			if (MygradeActivity.sp == position && MygradeActivity.isGrade.equals("初中")) {
				viewHolder.btnGradeName.setBackgroundResource(R.drawable.lv_1);
				viewHolder.btnGradeName.setTextColor(ConstantVa.WHITE);
			} else {
				viewHolder.btnGradeName
						.setBackgroundResource(R.drawable.lv_2);
				viewHolder.btnGradeName.setTextColor(ConstantVa.BLUE);
			}
			if ((ag.gradeId).equals(myGradeId + "") && MygradeActivity.isCheck)
			{
				viewHolder.btnGradeName.setBackgroundResource(R.drawable.lv_1);
				viewHolder.btnGradeName.setTextColor(ConstantVa.WHITE);
			}
		}

	}
	private static class ViewHolder {
		/**
		 * 品级按钮
		 */
		GradeButton btnGradeName;
	}

}
