package com.dalnebex.callteacher.activity.adapter;

import android.view.View;

import java.util.List;

/**
 * The message centre's two list pages.
 */
public class MessagePagerAdapter extends HistoryPagerAdapter {

	public MessagePagerAdapter(List<View> views) {
		super(views);
	}
}
