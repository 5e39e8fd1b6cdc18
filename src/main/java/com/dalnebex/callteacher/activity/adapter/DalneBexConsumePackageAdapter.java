/*
 * Shows purchasable packages as single-select rows and tracks which one is chosen. markPosition
 * holds the chosen index: setData resets it to 0, select changes it and redraws, and getSelectItem
 * returns the package at it. getView binds name, price and description, picks a left background
 * from the package name, and highlights only the row whose position equals markPosition.
 */
package com.dalnebex.callteacher.activity.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnebex.callteacher.datastructure.Package;
import com.dalnebex.callteacher.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class DalneBexConsumePackageAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Package> mList;
	private String descriptionLabel;
	/**
	 * Index of the selected row; starting at 0 preselects the first package whenever the list is
	 * non-empty.
	 */
	private int markPosition = 0;

	public DalneBexConsumePackageAdapter(Context mContext) {
		inflater = LayoutInflater.from(mContext);
		mList = new ArrayList<Package>();
		descriptionLabel = mContext.getString(R.string.string_package_description);
	}

	public void setData(List<Package> list) {
		markPosition = 0;
		mList = list;
	}

	/**
	 * Returns null on an empty list, since index 0 then fails the bounds check.
	 */
	public Package getSelectItem() {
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
			// With a null parent the row root's layout parameters from XML are not applied at
			// inflation; the list assigns defaults when it attaches the row.
			convertView = inflater.inflate(R.layout.item_dalnebex_consume_new, null);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.value = (TextView) convertView.findViewById(R.id.tv_price);
			holder.underLine = (TextView) convertView.findViewById(R.id.tv_original_price);
			holder.description = (TextView) convertView.findViewById(R.id.tv_description);
			holder.indicator = (ImageView) convertView.findViewById(R.id.selected);
			holder.bg = (LinearLayout) convertView.findViewById(R.id.selected_bg);
			holder.leftBg = (LinearLayout) convertView.findViewById(R.id.left_bg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Package product = mList.get(position);

		// Paint.setFlags replaces the whole flag set, so this leaves only the strike-through flag
		// on that TextView's paint; it is reapplied on every bind.
		holder.underLine.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		holder.name.setText(product.getName());
		changeBackgroundByName(product, holder.description, holder.leftBg);
		holder.value.setText(String.format("%1$,d", product.getPrice()));
		// Both branches are needed because rows are recycled: the else branch hides the indicator
		// and clears the background with resource 0, so a previously selected row does not keep
		// the highlight.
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
	 * Sets the description text, then picks the left drawable by exact match against four literal
	 * package names, so getName must not be null. A name that matches none falls back to
	 * taocan_left_4, the same drawable as the second name.
	 */
	private void changeBackgroundByName(Package product, TextView description, LinearLayout indicator) {
		String pName = product.getName();
		description.setText(product.getDescription());
		if (pName.equals("7日学神套餐")) {
			indicator.setBackgroundResource(R.drawable.taocan_left_2);
		} else if (pName.equals("实时答疑套餐")) {
			indicator.setBackgroundResource(R.drawable.taocan_left_4);
		} else if (pName.equals("限时答疑套餐")) {
			indicator.setBackgroundResource(R.drawable.taocan_left_1);
		} else if (pName.equals("月度学霸套餐")) {
			indicator.setBackgroundResource(R.drawable.taocan_left_3);
		} else {
			indicator.setBackgroundResource(R.drawable.taocan_left_4);
		}
	}

	/**
	 * An out-of-range position leaves the selection unchanged, but the list is redrawn either way.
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
		TextView underLine;
		ImageView indicator;
		LinearLayout bg;
		LinearLayout leftBg;
	}
}
