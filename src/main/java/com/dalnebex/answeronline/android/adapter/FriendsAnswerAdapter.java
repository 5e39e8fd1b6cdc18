/*
 * Shows one friends_answer row per FriendsAnswerResult. A ViewHolder built at inflation caches two
 * images and two labels, and all four are set again on every bind so that recycled rows show
 * current data.
 */
package com.dalnebex.answeronline.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnebex.answeronline.android.vo.FriendsAnswerResult;
import com.dalnebex.callteacher.mobile.R;

/**
 * 正在向你求答的适配器
 */
public class FriendsAnswerAdapter extends ArrayAdapter<FriendsAnswerResult> {
	private final Context mContext;
	private final LayoutInflater mLayoutInflater;

	public FriendsAnswerAdapter(Context context) {
		super(context, 0);
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.friends_answer,
					parent, false);
			holder = new ViewHolder();
			holder.indexImg = (ImageView) convertView
					.findViewById(R.id.index_img);
			holder.friendsVatar = (ImageView) convertView
					.findViewById(R.id.friends_vatar);
			holder.friendsName = (TextView) convertView
					.findViewById(R.id.friends_name);
			holder.friendsTime = (TextView) convertView
					.findViewById(R.id.friends_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FriendsAnswerResult friendsAnswer = (FriendsAnswerResult) getItem(position);
		 // index holds a drawable resource id, so it is resolved through the context's resources
		 // rather than shown as text.
		 holder.indexImg.setImageDrawable(mContext.getResources().getDrawable(friendsAnswer.index));
		// imagePor is already a Bitmap, so it goes into the view without any conversion.
		holder.friendsVatar.setImageBitmap(friendsAnswer.imagePor);
		holder.friendsName.setText(friendsAnswer.name);
		holder.friendsTime.setText(friendsAnswer.time);
		return convertView;
	}

	/**
	 * Created once per inflated row and kept as its tag, so findViewById runs only on inflation.
	 */
	private static class ViewHolder {
		ImageView indexImg;
		ImageView friendsVatar;
		TextView friendsName;
		TextView friendsTime;
	}

}
