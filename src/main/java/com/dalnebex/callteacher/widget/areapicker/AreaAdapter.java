package com.dalnebex.callteacher.widget.areapicker;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The drop-down list of the area picker: every loaded area, shown and filtered by its full name.
 */
public class AreaAdapter<T> extends ArrayAdapter<T> {

	public AreaAdapter(Context context) {
		super(context, android.R.layout.simple_dropdown_item_1line);
	}
}
