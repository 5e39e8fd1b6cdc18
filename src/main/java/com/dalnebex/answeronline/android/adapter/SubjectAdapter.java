/*
 * Adapts Subject items to grid cells: each cell is one centred TextView with the subject's cover
 * drawable above its name.
 */
package com.dalnebex.answeronline.android.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalnebex.answeronline.android.vo.Subject;

/**
 * The subject grid: one cell a subject, showing its cover above its name.
 */
public class SubjectAdapter extends ArrayAdapter<Subject> {

	public SubjectAdapter(Context context) {
		super(context, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is a TextView; the name doubles as the content
		// description for accessibility.
		TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
		Subject subject = getItem(position);
		cell.setGravity(Gravity.CENTER);
		cell.setCompoundDrawablesWithIntrinsicBounds(null, subject.cover, null, null);
		cell.setText(subject.name);
		cell.setContentDescription(subject.name);
		return cell;
	}
}
