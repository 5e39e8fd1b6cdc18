/*
 * Fills one answer_record_item row per AnswerRecord. getView inflates the layout only when no
 * recycled view is given and caches the child views in a ViewHolder stored as the view's tag. It
 * then copies the record's avatar and text fields into those views.
 */
package com.dalnebex.answeronline.android.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnebex.answeronline.android.vo.AnswerRecord;
import com.dalnebex.callteacher.mobile.R;

/**
 * 问答记录适配器
 */
public class AnswerRecordAdapter extends ArrayAdapter<AnswerRecord> {
	private final Context mContext;
	private final LayoutInflater mLayoutInflater;

	public AnswerRecordAdapter(Context context) {
		// Resource id 0 is passed because getView is overridden and inflates its own layout, so
		// ArrayAdapter never uses that id.
		super(context, 0);
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating with the parent and attachToRoot false applies the parent's layout params
			// without adding the row to the list directly.
			convertView = mLayoutInflater.inflate(R.layout.answer_record_item, parent, false);
			holder = new ViewHolder();
			holder.answerRecordView = (ViewGroup)convertView.findViewById(R.id.answer_record_view);
			holder.answerDate = (TextView)convertView.findViewById(R.id.answer_date);
			holder.answerSubject = (TextView)convertView.findViewById(R.id.answer_subject);
			holder.answerTeacher = (TextView)convertView.findViewById(R.id.answer_teacher);
			holder.answerTime = (TextView)convertView.findViewById(R.id.answer_time);
			holder.answer_point = (TextView)convertView.findViewById(R.id.answer_point);
			holder.tAvatar = (ImageView)convertView.findViewById(R.id.t_avatar);
			holder.grade = (TextView)convertView.findViewById(R.id.grade);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AnswerRecord answerRecord = (AnswerRecord) getItem(position);

		// Both branches set the avatar, so a recycled row never keeps the previous record's
		// picture. A null image falls back to default_avatar.
		if(answerRecord.image == null){
			holder.tAvatar.setBackgroundResource(R.drawable.default_avatar);
		}else {
			holder.tAvatar.setBackgroundDrawable(new BitmapDrawable(answerRecord.image));
		}
		// Every text field is written on each bind for the same reason, because a recycled row
		// still holds the old record's values.
		holder.answerDate.setText(answerRecord.beginTime);
		holder.answerSubject.setText(answerRecord.subjectName);
		holder.answerTeacher.setText(answerRecord.teacherName);
		holder.answerTime.setText(answerRecord.answerTime);
		holder.answer_point.setText(answerRecord.point);
		holder.grade.setText(answerRecord.grade);
		return convertView;
	}

	/**
	 * CacheView
	 */
	private static class ViewHolder {
		ViewGroup answerRecordView;
		TextView answerDate;
		TextView answerSubject;
		TextView answerTeacher;
		TextView answerTime;
		TextView answer_point;
		ImageView tAvatar;
		TextView grade;
	}

}
