/*
 * Shows card products as a single-select list whose row title is built from the currency amount
 * and whose left background depends on that amount. setData resets the selection to the first
 * item, select moves it and redraws, and getSelectItem returns it, or null on an empty list.
 * getView highlights the selected row with a visible indicator and the selected_bg background.
 */
package com.dalnebex.callteacher.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnebex.callteacher.datastructure.CardProduct;
import com.dalnebex.callteacher.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class DalneBexDealsNewAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<CardProduct> mList;
	private String description;
	/**
	 * Selected index; 0 preselects the first product.
	 */
	private int markPosition = 0;

	public DalneBexDealsNewAdapter(Context mContext) {
		inflater = LayoutInflater.from(mContext);
		mList = new ArrayList<CardProduct>();
		description = mContext.getString(R.string.string_cash_charge_description);
	}

	public void setData(List<CardProduct> list) {
		markPosition = 0;
		mList = list;
	}

	public CardProduct getSelectItem() {
		if (markPosition >= 0 && markPosition < mList.size())
			return mList.get(markPosition);
		return null;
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
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_ozingdeal_new, null);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.value = (TextView) convertView.findViewById(R.id.tv_value);
			holder.description = (TextView) convertView.findViewById(R.id.tv_description);
			holder.indicator = (ImageView) convertView.findViewById(R.id.selected);
			holder.bg = (LinearLayout) convertView.findViewById(R.id.selected_bg);
			holder.leftBg = (LinearLayout) convertView.findViewById(R.id.left_bg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CardProduct product = mList.get(position);
		// The cast drops any fraction, e.g. 99.9 becomes 99 and 500.5 becomes 500. That truncated
		// value drives both the title and the background choice below, so 500.5 gets the same
		// drawable as 500.
		int xingbi = (int) product.getZingCurrency();
		// The title is the truncated amount followed by a fixed text suffix, with no digit
		// grouping, so 10000 stays "10000" before the suffix.
		holder.name.setText(xingbi + "星币");
		changeBackgroundByValue(xingbi, holder.leftBg);
		holder.description.setText(String.format(description, product.getSalePrice(), product.getPayPrice(), product.getZingCurrency()));
		// Uses the same pricing format as the other deals list: a pay price of 88 shows as
		// "￥88.00".
		holder.value.setText("￥" + String.format("%1$,.2f", product.getPayPrice()));
		// Both branches are needed because rows are recycled; resource 0 removes the highlight
		// left over from an earlier selected row.
		if (markPosition == position) {
			holder.indicator.setVisibility(View.VISIBLE);
			holder.bg.setBackgroundResource(R.drawable.selected_bg);
		} else {
			holder.indicator.setVisibility(View.GONE);
			holder.bg.setBackgroundResource(0);
		}
		return convertView;
	}

	/**
	 * Only the exact amounts 100, 200, 500, 1000, 2000 and 10000 set a background. Any other
	 * amount gets xingbi_left_1, the layout's default.
	 */
	private void changeBackgroundByValue(int value, LinearLayout indicator) {
		if (value == 100) {
			indicator.setBackgroundResource(R.drawable.xingbi_left_1);
		} else if (value == 200) {
			indicator.setBackgroundResource(R.drawable.xingbi_left_5);
		} else if (value == 500) {
			indicator.setBackgroundResource(R.drawable.taocan_left_1);
		} else if (value == 1000) {
			indicator.setBackgroundResource(R.drawable.taocan_left_2);
		} else if (value == 2000) {
			indicator.setBackgroundResource(R.drawable.taocan_left_3);
		} else if (value == 10000) {
			indicator.setBackgroundResource(R.drawable.taocan_left_4);
		} else {
			indicator.setBackgroundResource(R.drawable.xingbi_left_1);
		}
	}

	/**
	 * Ignores positions outside 0..getCount()-1 but still calls notifyDataSetChanged.
	 */
	public void select(int position) {
		if (position < getCount() && position >= 0) {
			this.markPosition = position;
		}
		this.notifyDataSetChanged();
	}

	private class ViewHolder {
		TextView name;
		TextView value;
		TextView description;
		ImageView indicator;
		LinearLayout bg;
		LinearLayout leftBg;
	}
}
