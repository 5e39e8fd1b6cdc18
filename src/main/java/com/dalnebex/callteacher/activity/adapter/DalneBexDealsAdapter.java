/*
 * Lists card products as radio-style rows with one selection at a time. markPosition is the chosen
 * index: setData resets it to 0, select changes it and redraws, and getSelectItem reads it.
 * getView shows the pressed radio image only on that row. onCheckedChanged lets a CompoundButton
 * drive the same selection.
 */
package com.dalnebex.callteacher.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnebex.callteacher.datastructure.CardProduct;
import com.dalnebex.callteacher.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class DalneBexDealsAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
	private LayoutInflater inflater;
	private List<CardProduct> mList;
	private String description;
	private int markPosition = 0;

	public DalneBexDealsAdapter(Context mContext) {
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
			convertView = inflater.inflate(R.layout.item_ozingdeal, null);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.value = (TextView) convertView.findViewById(R.id.tv_value);
			holder.description = (TextView) convertView.findViewById(R.id.tv_description);
			holder.indicator = (ImageView) convertView.findViewById(R.id.iv_indicator);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CardProduct product = mList.get(position);
		holder.name.setText(product.getName());
		// The shared format string receives sale price, pay price and currency amount in that
		// order, so its placeholders must match those three values' types.
		holder.description.setText(String.format(description, product.getSalePrice(), product.getPayPrice(), product.getZingCurrency()));
		// Shows two decimals with grouping after a fixed currency sign, e.g. a pay price of 1234.5
		// shows as "￥1,234.50"; %f needs a floating-point or BigDecimal value.
		holder.value.setText("￥" + String.format("%1$,.2f", product.getPayPrice()));
		if (markPosition == position) {
			holder.indicator.setImageResource(R.drawable.range_radio_pressed);
		} else {
			holder.indicator.setImageResource(R.drawable.range_radio_normal);
		}
		return convertView;
	}

	/**
	 * Positions outside 0..getCount()-1 keep the current selection; notifyDataSetChanged runs in
	 * both cases.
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
	}

	/**
	 * The button's tag must hold its row position as an Integer. Checking a button selects that
	 * row. Unchecking the row that is currently selected checks it again, so the selection can
	 * never be cleared from the button.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		int i = (Integer) button.getTag();
		if (checked) {
			select(i);
		} else {
			if (markPosition == i) {
				button.setChecked(true);
			}
		}
	}
}
