package com.dalnebex.callteacher.widget.areapicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * The area picker's text box: its drop-down also opens on an empty box, and filterText filters the
 * list by what the box holds.
 */
public class AreaAutoCompleteTextView extends AutoCompleteTextView {

	public AreaAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}

	public void filterText() {
		performFiltering(getText(), 0);
	}
}
