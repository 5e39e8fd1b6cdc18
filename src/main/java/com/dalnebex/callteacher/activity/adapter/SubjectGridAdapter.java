/*
 * Binds a list of Subject items to square grid cells, each with an icon, a title and a small badge
 * overlapping the icon's top-right corner. The inner margins, padding and badge size are computed
 * from displayWidth only when a cell is inflated. The cell's own square size is reapplied on every
 * bind, and the icon is picked by matching keywords in the subject name.
 */
package com.dalnebex.callteacher.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnebex.callteacher.datastructure.Subject;
import com.dalnebex.callteacher.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class SubjectGridAdapter extends BaseAdapter{
	
	private List<Subject> mList = new ArrayList<Subject>();
	private int displayWidth;
	private LayoutInflater inflater;


	public SubjectGridAdapter(Context context, int displayWidth) {
		this.inflater = LayoutInflater.from(context);
		this.displayWidth = displayWidth;
	}

	public void onConfigurationChanged(int displayWidth){
		this.displayWidth = displayWidth;
	}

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
			convertView = inflater.inflate(R.layout.suject_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tip = (TextView) convertView.findViewById(R.id.tv_tip);
			// icon  params
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			// For width 320: margin 40 on all icon sides, title padding 20, and a 60x60 badge
			// whose right and top margins of -30 center it on the icon's top-right corner.
			int margin = displayWidth / 8;
			lp.setMargins(margin, margin, margin, margin);
			holder.icon.setLayoutParams(lp);
			// title params
			int padding = margin/2;
			holder.title.setPadding(padding, padding, padding, padding);
			// tip params
			int length = margin * 3/2;
			lp = new RelativeLayout.LayoutParams(length, length);
			lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_icon);
			lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.iv_icon);
			lp.rightMargin = -length/2;
			lp.topMargin = lp.rightMargin;
			holder.tip.setLayoutParams(lp);
			convertView.setTag(holder);
		} else {
			holder = (Viewholder) convertView.getTag();
		}
		
		// Set on every bind, not only at inflation, so a width stored by onConfigurationChanged
		// resizes recycled cells too, though their inner margins stay as first computed.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(displayWidth, displayWidth);
		convertView.setLayoutParams(params);

		Subject sb = mList.get(position);
		// Used when no keyword matches; the first matching keyword in order decides the icon, and
		// this adapter checks fewer keywords than SubjectChoiceAdapter.
		int resid = R.drawable.answer;
		if (sb.getName().contains("语文")) {
			resid = R.drawable.chinese;
		} else if (sb.getName().contains("数学")) {
			resid = R.drawable.math;
		} else if (sb.getName().contains("英语")) {
			resid = R.drawable.english;
		} else if (sb.getName().contains("方法")) {
			resid = R.drawable.learn_method;
		} else if (sb.getName().contains("咨询")) {
			resid = R.drawable.answer;
		} else if (sb.getName().contains("化学")) {
			resid = R.drawable.chemistry;
		} else if (sb.getName().contains("物理")) {
			resid = R.drawable.physical;
		} 
		holder.icon.setImageResource(resid);
		holder.title.setText(sb.getName());
		holder.tip.setText(String.valueOf(10));
		return convertView;
	}

	class Viewholder {
		ImageView icon;
		TextView title;
		TextView tip;
	}

}
