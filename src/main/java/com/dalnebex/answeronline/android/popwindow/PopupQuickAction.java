/*
 * Fills and shows the my-info popup and routes its two buttons. Each show reloads the portrait
 * from ConstantVa and six text fields from the "userInform" preferences before the base class
 * shows the window under the anchor. A click closes the popup first, then starts the grade screen
 * with the stored login entity, or the answer records screen.
 */
package com.dalnebex.answeronline.android.popwindow;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnebex.answeronline.android.activity.HistoryAnswerRecordActivity;
import com.dalnebex.answeronline.android.activity.MygradeActivity;
import com.dalnebex.answeronline.android.utils.ConstantVa;
import com.dalnebex.answeronline.android.utils.MyUtils;
import com.dalnebex.callteacher.mobile.R;

/**
 * The "my info" popup (layout myinfo): the student's name, grade and answer times as stored at
 * login, with buttons to change the grade and to browse the answer records.
 */
public class PopupQuickAction extends PopupQuickActionAll implements View.OnClickListener {

	private final Context mContext;

	public PopupQuickAction(Context context, int animStyle, int layoutId) {
		super(context, animStyle, layoutId);
		mContext = context;
		// The buttons can only be looked up after super, which inflates the layout into vv.
		vv.findViewById(R.id.btn_popu_changegrade).setOnClickListener(this);
		vv.findViewById(R.id.btn_popu_browseanswerrecord).setOnClickListener(this);
	}

	@Override
	public void show(View anchor) {
		// Values are fetched on every show, so changes stored after construction appear.
		View root = mWindow.getContentView();
		// With no cached portrait the layout's own image stays.
		if (ConstantVa.myPortraitBitmap != null) {
			((ImageView) root.findViewById(R.id.iv_info_portrait)).setImageBitmap(ConstantVa.myPortraitBitmap);
		}
		setText(root, R.id.tv_popu_name, "nickname");
		setText(root, R.id.tv_popu_mygrade, "gradeName");
		setText(root, R.id.tv_popu_remain, "answerSurplusTime");
		setText(root, R.id.tv_popu_lastanswerdate, "latelyDate");
		setText(root, R.id.tv_popu_lastanswerduration, "latelyTime");
		setText(root, R.id.tv_popu_cumulationduration, "answerAllTime");
		super.show(anchor);
	}

	/**
	 * Reads key from the "userInform" store as a String and puts its text into the view with that
	 * id.
	 */
	private void setText(View root, int id, String key) {
		((TextView) root.findViewById(id)).setText(MyUtils.getMySP(mContext, "userInform", key, String.class).toString());
	}

	@Override
	public void onClick(View v) {
		dismiss();
		Intent intent = new Intent();
		// Only these two buttons have this listener, so any other click is the records button.
		if (v.getId() == R.id.btn_popu_changegrade) {
			intent.setClass(mContext, MygradeActivity.class);
			intent.putExtra("myinfos", ConstantVa.publicLrentity);
		} else {
			intent.setClass(mContext, HistoryAnswerRecordActivity.class);
		}
		mContext.startActivity(intent);
	}
}
