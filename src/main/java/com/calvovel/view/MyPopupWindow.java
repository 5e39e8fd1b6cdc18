/*
 * Shows a notice popup whose single button stores the checkbox state in YCCookie under "isprompt"
 * and closes the window. The content view must contain the know and cb_select ids.
 */
package com.calvovel.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.calvovel.utils.YCCookie;
import com.dalnebex.callteacher.mobile.R;

public class MyPopupWindow extends PopupWindow {
    private ImageView know;
    private CheckBox chkBox;
    private YCCookie ycc;

    public MyPopupWindow(View contentView, int w, int h, YCCookie yccookie) {
        super(contentView, w, h);
        ycc = yccookie;
        initKnow(this);
    }

    private void initKnow(final MyPopupWindow pPopupWindow) {
        know = (ImageView) pPopupWindow.getContentView().findViewById(
                R.id.know);
        chkBox = (CheckBox) pPopupWindow.getContentView().findViewById(
                R.id.cb_select);
        know.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked stores "1" and unchecked stores "0", so every close through this button
                // overwrites any earlier value.
                if (chkBox.isChecked()) {
                    ycc.putString("isprompt", "1");
                } else {
                    ycc.putString("isprompt", "0");
                }
                pPopupWindow.dismiss();
            }
        });
    }

}
