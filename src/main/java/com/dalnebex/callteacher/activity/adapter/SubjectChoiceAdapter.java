/*
 * Binds a list of Subject items to grid cells sized from a width supplied by the caller. Each
 * cell's icon is chosen by substring matches on the subject name, and divider lines are drawn
 * according to whether the position is even or odd. Sizes are computed only when a cell is first
 * inflated, so a width stored later through onConfigurationChanged reaches only cells inflated
 * after that.
 */
package com.dalnebex.callteacher.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.dalnebex.callteacher.datastructure.Subject;
import com.dalnebex.callteacher.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class SubjectChoiceAdapter extends BaseAdapter{
	
	/**
	 * Starts empty so getCount returns 0 before setData is called.
	 */
	private List<Subject> mList = new ArrayList<Subject>();
	private int displayWidth;
	private LayoutInflater inflater;


	public SubjectChoiceAdapter(Context context, int displayWidth) {
		this.inflater = LayoutInflater.from(context);
		this.displayWidth = displayWidth;
	}

	/**
	 * Only stores the width; cells that were already inflated and are later recycled keep the
	 * sizes computed from the old value.
	 */
	public void onConfigurationChanged(int displayWidth){
		this.displayWidth = displayWidth;
	}

	/**
	 * Stores the caller's list reference as given, with no null check and no notifyDataSetChanged
	 * call.
	 */
	public void setData(List<Subject> mList) {
		this.mList = mList;
	}
	
	public List<Subject> getData() {
		return mList;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Viewholder holder;
		if (convertView == null) {
			holder = new Viewholder();
			convertView = inflater.inflate(R.layout.item_subject, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tip = (TextView) convertView.findViewById(R.id.tv_tip);
			holder.left = convertView.findViewById(R.id.line_left);
			holder.right = convertView.findViewById(R.id.line_right);
			holder.top = convertView.findViewById(R.id.line_top);
			holder.bottom = convertView.findViewById(R.id.line_bottom);
			// All sizes derive from an eighth of the width. For example, width 320 gives margin
			// 40, a 320x320 icon padded 40 px on each side, a title pulled up by a top margin of
			// -30, given 40 px bottom padding and a width of 320 - 160 = 160.
			int margin = displayWidth / 8;
			// icon params
			RelativeLayout.LayoutParams lp = new LayoutParams(displayWidth,
					displayWidth);
			holder.icon.setLayoutParams(lp);
			holder.icon.setPadding(margin, 0, margin, 0);
			// title params
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW, R.id.iv_icon);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.setMargins(0, -margin + 10, 0, 0);
			holder.title.setLayoutParams(lp);
			holder.title.setPadding(0, 0, 0, margin);
			holder.title.setWidth(displayWidth - margin * 4);
			convertView.setTag(holder);
		} else {
			holder = (Viewholder) convertView.getTag();
		}
		
		
		// Left and top lines are always hidden. Odd positions show only the bottom line, while
		// even positions show both the right and bottom lines.
		if(position % 2 != 0){
			holder.top.setVisibility(View.GONE);
			holder.right.setVisibility(View.GONE);
			holder.left.setVisibility(View.GONE);
			holder.bottom.setVisibility(View.VISIBLE);
		}else{
			holder.left.setVisibility(View.GONE);
			holder.top.setVisibility(View.GONE);
			holder.right.setVisibility(View.VISIBLE);
			holder.bottom.setVisibility(View.VISIBLE);
		}

		Subject sb = mList.get(position);
		// This default drawable is kept when no keyword matches. The checks run in order and the
		// first match wins, so a name containing two keywords takes the earlier one's icon.
		int resid = R.drawable.sub_answer;
		if (sb.getName().contains("语文")) {
			resid = R.drawable.sub_chinese;
		} else if (sb.getName().contains("数学")) {
			resid = R.drawable.sub_math;
		} else if (sb.getName().contains("英语")) {
			resid = R.drawable.sub_english;
		} else if (sb.getName().contains("方法")) {
			resid = R.drawable.sub_method;
		} else if (sb.getName().contains("咨询")) {
			resid = R.drawable.sub_answer;
		} else if (sb.getName().contains("化学")) {
			resid = R.drawable.sub_chemistry;
		} else if (sb.getName().contains("物理")) {
			resid = R.drawable.sub_physics;
		} else if (sb.getName().contains("生物")) {
			resid = R.drawable.sub_biology;
		} else if (sb.getName().contains("政治")) {
			resid = R.drawable.sub_politics;
		} else if (sb.getName().contains("历史")) {
			resid = R.drawable.sub_history;
		} else if (sb.getName().contains("地理")) {
			resid = R.drawable.sub_geography;
		}
		holder.icon.setImageResource(resid);
		holder.title.setText(sb.getName());
		return convertView;
	}

	class Viewholder {
		View top;
		View right;
		View bottom;
		View left;
		ImageView icon;
		TextView title;
		TextView tip;
	}

}
