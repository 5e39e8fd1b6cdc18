/*
 * Binds a list of Grade objects to single TextView rows. setData keeps the caller's list itself,
 * not a copy, so later changes to that list show on the next bind; the caller notifies the view
 * after setData.
 */
package com.dalnebex.callteacher.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnebex.callteacher.datastructure.Grade;
import com.dalnebex.callteacher.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Grade names for the grade pickers (a popup list, or the action bar's list navigation). Each row
 * is the TextView of item_grade.
 */
public class GradeAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Empty until setData, so the picker shows no rows before grades load.
	 */
	private List<Grade> grades = new ArrayList<Grade>();

	public GradeAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	public void setData(List<Grade> grades) {
		this.grades = grades;
	}

	@Override
	public int getCount() {
		return grades.size();
	}

	@Override
	public Object getItem(int position) {
		return grades.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_grade, parent, false);
		}
		((TextView) convertView).setText(grades.get(position).getName());
		return convertView;
	}
}
