/*
 * Shows a fixed message in a popup with two buttons, and either button simply closes it. The
 * content view must contain the goBut, changeBut and errorTxt ids.
 */
package com.calvovel.view;

import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalnebex.callteacher.mobile.R;

public class RecoderErrorPopupWindow extends PopupWindow {
	private Button goBut;
	private Button changeBut;
	private TextView txtView;
	private String stuName;
	
	public RecoderErrorPopupWindow(View contentView, int w, int h,String stuName) {
		super(contentView, w, h);
		this.stuName = stuName;
		initKnow(this);
	}

	private void initKnow(final RecoderErrorPopupWindow pPopupWindow) {
		goBut = (Button) pPopupWindow.getContentView().findViewById(
				R.id.goBut);
		changeBut = (Button) pPopupWindow.getContentView().findViewById(
				R.id.changeBut);
		txtView = (TextView) pPopupWindow.getContentView().findViewById(
				R.id.errorTxt);
		// The message text is fixed in code and does not use stuName, and the "\n" splits it into
		// two lines.
		txtView.setText("\u4eb2\u7231\u7684\u540c\u5b66,\u8001\u5e08\u7f51\u7edc\u7e41\u5fd9\uff0c\n\u8bf7\u6362\u4e2a\u8001\u5e08\u5427?");
		goBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pPopupWindow.dismiss();
			}
		});
		// This button also only dismisses, so the caller cannot tell which of the two buttons was
		// pressed.
		changeBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pPopupWindow.dismiss();
			}
		});
	}

}
