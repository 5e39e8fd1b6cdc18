package com.dalnebex.answeronline.android.popwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalnebex.callteacher.mobile.R;

/**
 * A date picker popup (layout history_answer_popup) under a date button. Confirm writes the
 * chosen date into the button as "yyyy年MM月dd日", the form DateFormatUtil reads; cancel leaves
 * it. The listener hears every close.
 */
public class DatePickerAction extends PopupWindows implements View.OnClickListener {

	public interface OnDismissListener {
		void onDismiss();
	}

	private final View mRootView;
	private final DatePicker mDatePicker;
	private TextView mAnchor;

	public DatePickerAction(Context context) {
		super(context);
		mRootView = LayoutInflater.from(context).inflate(R.layout.history_answer_popup, null);
		mDatePicker = (DatePicker) mRootView.findViewById(R.id.datepicker);
		mRootView.findViewById(R.id.datepicker_confirm).setOnClickListener(this);
		mRootView.findViewById(R.id.datepicker_cancel).setOnClickListener(this);
		setContentView(mRootView);
	}

	public void setOnDismissListener(final OnDismissListener listener) {
		setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				listener.onDismiss();
			}
		});
	}

	public void show(View anchor) {
		mAnchor = (TextView) anchor;
		preShow();
		mWindow.showAsDropDown(anchor);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.datepicker_confirm) {
			mAnchor.setText(String.format("%04d年%02d月%02d日", mDatePicker.getYear(),
					mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth()));
		}
		dismiss();
	}
}
