/*
 * Lists the names from a string array resource and marks one row selected. selected stores the
 * position and calls notifyDataSetChanged, so every visible row rebinds and only the matching row
 * shows as selected.
 */
package com.dalnebex.callteacher.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnebex.callteacher.mobile.R;

/**
 * The side menu's rows, one per entry of R.array.home_menu, in the order MenuFragment handles
 * them. The row of the content shown is marked selected.
 */
public class HomeMenuAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private String[] items;
	/**
	 * Row 0 is selected until selected is called. A position outside the list marks no row.
	 */
	private int selected = 0;

	public HomeMenuAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		this.items = context.getResources().getStringArray(R.array.home_menu);
	}

	public void selected(int position) {
		selected = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_home_menu_new, parent, false);
		}
		((TextView) convertView.findViewById(R.id.menu_name)).setText(items[position]);
		// Set on every bind, true or false, so a recycled row doesn't keep an old selected state.
		convertView.setSelected(position == selected);
		return convertView;
	}
}
