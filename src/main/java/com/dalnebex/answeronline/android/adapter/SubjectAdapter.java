package com.dalnebex.answeronline.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ArrayAdapter;

import com.dalnebex.answeronline.android.vo.Subject;

/**
 * The subject grid: one cell a subject, showing its cover.
 */
public class SubjectAdapter extends ArrayAdapter<Subject> {

	public SubjectAdapter(Context context) {
		super(context, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView cell = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
		Subject subject = getItem(position);
		cell.setImageDrawable(subject.cover);
		cell.setContentDescription(subject.name);
		return cell;
	}
}
