/*
 * Shows the post-edit character count as "count/max" in the given TextView each time an edit
 * passes through this filter, and lets every edit through unchanged.
 */
package com.dalnebex.callteacher.widget;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;

/**
 * 接口说明：带有实时输出字数间后，重写输入过滤
 */
public class EditTextMFilter implements InputFilter {
    private int max;
    private TextView mTextView;

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Length after the edit is the old length plus inserted minus replaced characters; with 3
        // characters, typing one at the end gives 3 + (1 - 0 - 3 + 3) = 4.
        int counts = dest.length() + (end - start - dend + dstart);

        initTip(counts, max);
        return null;
    }

    public EditTextMFilter(TextView mTextView, int max) {
        this.mTextView = mTextView;
        this.max = max;
    }

    private void initTip(int count, int total) {
        mTextView.setText(new StringBuilder().append(count).append("/").append(total).toString());
    }

}
