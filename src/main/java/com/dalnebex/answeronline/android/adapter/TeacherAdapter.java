/*
 * Renders one teacher search result per row. The numeric status picks the t_sex icon, decides
 * whether the wait count shows, and decides whether imageGrayed drains the avatar's colour.
 * statusName supplies the status text and its colour. The static length helper weights characters
 * in a Unicode range double and is independent of getView.
 */
package com.dalnebex.answeronline.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnebex.answeronline.android.vo.SearchResult;
import com.dalnebex.callteacher.mobile.R;

/**
 * 老师列表适配器
 */
public class TeacherAdapter extends ArrayAdapter<SearchResult> {
	private Context mContext;
	private final LayoutInflater mLayoutInflater;

	public TeacherAdapter(Context context) {
		super(context, 0);
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.teacher_vatar,
					parent, false);
			holder = new ViewHolder();
			holder.vatar = (ImageView) convertView.findViewById(R.id.vatar);
			holder.t_name = (TextView) convertView.findViewById(R.id.t_name);
			holder.t_sex = (ImageView) convertView.findViewById(R.id.t_sex);
			holder.wait_number = (TextView) convertView
					.findViewById(R.id.wait_number);
			holder.t_status = (TextView) convertView.findViewById(R.id.t_state);
			holder.subject_name = (ImageView) convertView
					.findViewById(R.id.subject_name);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SearchResult seachResult = (SearchResult) getItem(position);
		// Status 1 and 2 get their own icons, while 0, negative values and anything above 2 share
		// icon_03.
		switch (seachResult.status) {
		case 1:
			holder.t_sex.setImageResource(R.drawable.icon_01);
			break;
		case 2:
			holder.t_sex.setImageResource(R.drawable.icon_02);
			break;
		default:
			holder.t_sex.setImageResource(R.drawable.icon_03);
			break;
		}
		// A missing bitmap falls back to default_avatar, which still passes through imageGrayed,
		// so a status above 2 greys it as well.
		if (seachResult.image == null) {
			holder.vatar
					.setBackgroundDrawable(imageGrayed(
							seachResult,
							mContext.getResources().getDrawable(
									R.drawable.default_avatar)));

		} else {
			holder.vatar.setBackgroundDrawable(imageGrayed(seachResult,
					new BitmapDrawable(seachResult.image)));

		}

		// This uses the plain char count: a three-character name gets "老师" appended, and a
		// four-character one is shown as is.
		if (seachResult.realName.length() >= 4) {
			holder.t_name.setText(seachResult.realName);
		} else {
			holder.t_name.setText((seachResult.realName) + "老师");
		}

		// Only the exact text "空闲" gets the green colour, and any other status text is black.
		if (seachResult.statusName.equals("空闲")) {
			holder.t_status.setTextColor(Color.argb(255, 110, 196, 46));
		} else {
			holder.t_status.setTextColor(Color.BLACK);
		}
		holder.t_status.setText(seachResult.statusName);

		// Only status 1 shows the waiting count. Other statuses hide it with GONE, so it takes no
		// space in the row.
		if (seachResult.status == 1) {
			holder.wait_number.setVisibility(View.VISIBLE);
			holder.wait_number.setText(Integer.toString(seachResult.waitnum));
		} else {
			holder.wait_number.setVisibility(View.GONE);
		}
		holder.subject_name.setImageDrawable(seachResult.subjectImg);
		return convertView;

	}

	/**
	 * For example, status 3 greys the drawable, while status 2 returns it untouched.
	 */
	private Drawable imageGrayed(SearchResult seachResult, Drawable drawable) {
		if (seachResult.status > 2) {
			// mutate gives this drawable its own state, so the filter does not spread to other
			// drawables loaded from the same resource, such as the shared default avatar.
			drawable.mutate();
			ColorMatrix cm = new ColorMatrix();
			// Saturation 0 turns every colour into a grey of matching brightness.
			cm.setSaturation(0); // 设置饱和度
			ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm); // 创建色彩过滤器
			drawable.setColorFilter(cf); // 设置到要改变的图层
		}
		return drawable;
	}

	/**
	 * 获取字符串长度,汉字算两个字符
	 * 
	 * @param value
	 * @return
	 */
	public static int length(String value) {
		// Each one-character substring is tested against the range, so "ab中" counts 1 + 1 + 2 = 4.
		// A null value throws NullPointerException at value.length().
		int valueLength = 0;
		String chinese = "[\u0391-\uFFE5]";
		// 获取字段值的长度，如果含中文字符，则每个中文字符长度为2，否则为1
		for (int i = 0; i < value.length(); i++) {
			// 获取一个字符
			String temp = value.substring(i, i + 1);
			// 判断是否为中文字符
			if (temp.matches(chinese)) {
				// 中文字符长度为2
				valueLength += 2;
			} else {
				// 其他字符长度为1
				valueLength += 1;
			}
		}
		return valueLength;
	}

	/**
	 * CacheView
	 */
	private static class ViewHolder {
		ImageView vatar;
		TextView t_name;
		ImageView t_sex;
		TextView wait_number;
		TextView t_status;
		ImageView subject_name;

	}

}
