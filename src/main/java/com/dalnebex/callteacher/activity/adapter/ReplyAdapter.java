/*
 * Binds a list of Reply items to chat-style rows, placing each row's avatar, name, time and bubble
 * panel on the left or the right according to the reply's side value. The constructor converts the
 * fixed dp sizes to pixels once. setData swaps in a new list, and getView recycles rows through a
 * ViewHolder kept as the view's tag. Layout params are rebuilt on every bind, because a recycled
 * row may last have been laid out for the other side.
 */
package com.dalnebex.callteacher.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.dalnebex.callteacher.datastructure.Reply;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.DateUtils;
import com.dalnebex.callteacher.utils.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class ReplyAdapter extends BaseAdapter {

	/**
	 * Starts empty, so getCount returns 0 until setData supplies a list; setData replaces the
	 * reference rather than copying elements.
	 */
	private List<Reply> mList;
	private LayoutInflater inflater;
	private int avatarPx;
	private int marginPx;

	public ReplyAdapter(Context mContext) {
		inflater = LayoutInflater.from(mContext);
		// The avatar is a 60 dp square and the gap between avatar and name is 5 dp, both converted
		// to pixels once here and reused by every getView call.
		avatarPx = DensityUtil.dip2px(mContext, 60);
		marginPx = DensityUtil.dip2px(mContext, 5);
		mList = new ArrayList<Reply>();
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
		// Ids are just positions, so they do not follow a reply when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_reply, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.popuPanel = convertView.findViewById(R.id.rl_popu);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The layout steps below run on every call, not only after inflation, so a reused row
		// never keeps the previous item's side.
		Reply r = mList.get(position);
		int side = r.getSide();
		// Side 0 anchors the avatar to the left with the other views to its right; any other value
		// mirrors everything to the right edge.
		if (side == 0) {
			LayoutParams lp = new LayoutParams(avatarPx, avatarPx);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			holder.avatar.setLayoutParams(lp);

			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_avatar);
			lp.addRule(RelativeLayout.RIGHT_OF, R.id.iv_avatar);
			lp.setMargins(marginPx, 0, 0, 0);
			holder.name.setLayoutParams(lp);

			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.iv_avatar);
			lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.tv_name);
			holder.time.setLayoutParams(lp);

			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW, R.id.iv_avatar);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// The bubble background is set per side each time, since a recycled row would
			// otherwise keep the other side's drawable.
			holder.popuPanel.setBackgroundResource(R.drawable.chat_popu_bg);
			holder.popuPanel.setLayoutParams(lp);
		} else {
			LayoutParams lp = new LayoutParams(avatarPx, avatarPx);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.avatar.setLayoutParams(lp);

			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_avatar);
			lp.addRule(RelativeLayout.LEFT_OF, R.id.iv_avatar);
			lp.setMargins(0, 0, marginPx, 0);
			holder.name.setLayoutParams(lp);

			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.iv_avatar);
			lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.tv_name);
			holder.time.setLayoutParams(lp);

			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW, R.id.iv_avatar);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.popuPanel.setBackgroundResource(R.drawable.chat_popu_bg_right);
			holder.popuPanel.setLayoutParams(lp);
		}

		// An empty name, a null name or the literal text "null" falls back to one of two fixed
		// labels: the first when side is 0, the second otherwise.
		holder.name.setText(TextUtils.isEmpty(r.getReplyerName()) || "null".equals(r.getReplyerName()) ? (side == 0 ? "我" : "保密") : r.getReplyerName());
		holder.content.setText(r.getContent());
		// The stored time goes through DateUtils.parseLToS with a full date-time pattern and gets
		// a fixed label prefix.
		holder.time.setText("时间:" + DateUtils.parseLToS(r.getTime(), "yyyy-MM-dd HH:mm:ss"));
		// Every row shows the same default avatar drawable whatever the reply.
		holder.avatar.setImageResource(R.drawable.default_male);
		return convertView;
	}

	private class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView time;
		TextView content;
		View popuPanel;
	}

	/**
	 * A null argument is ignored, which keeps mList non-null for getCount; the method does not
	 * call notifyDataSetChanged itself.
	 */
	public void setData(List<Reply> mList) {
		if (mList != null)
			this.mList = mList;
	}

}
