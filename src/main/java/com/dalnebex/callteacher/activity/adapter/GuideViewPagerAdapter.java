package com.dalnebex.callteacher.activity.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.dalnebex.callteacher.activity.LauncherActivity;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import java.util.List;

/**
 * The guide's pages. The "go" button of a page marks the guide as seen (the flag GuideActivity
 * reads) and opens the launcher in place of the guide.
 */
public class GuideViewPagerAdapter extends HistoryPagerAdapter {

	private Activity activity;

	public GuideViewPagerAdapter(List<View> views, Activity activity) {
		super(views);
		this.activity = activity;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = (View) super.instantiateItem(container, position);
		View go = page.findViewById(R.id.go);
		if (go != null) {
			go.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PreferencesUtil.putBoolean("guide_view_shown", true, activity);
					activity.startActivity(new Intent(activity, LauncherActivity.class));
					activity.finish();
				}
			});
		}
		return page;
	}
}
