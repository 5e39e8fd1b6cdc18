package com.dalnebex.callteacher.activity.fragment;

import android.support.v4.app.Fragment;

import com.dalnebex.callteacher.ReleaseConfig;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.thirdcomponent.tracker.Tracker;

/**
 * Base of the app's fragments: reports the page returned by trackPage as started while the
 * fragment is resumed and as ended when it pauses, as the base activities do. trackPage may
 * return null to skip it.
 */
public abstract class BaseFragment extends Fragment {

	protected abstract PageInfo trackPage();

	@Override
	public void onResume() {
		super.onResume();
		if (ReleaseConfig.isTrack) {
			PageInfo p = trackPage();
			if (p != null)
				Tracker.instance(getActivity()).trackPageStart(p);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (ReleaseConfig.isTrack) {
			PageInfo p = trackPage();
			if (p != null)
				Tracker.instance(getActivity()).trackPageEnd(p);
		}
	}
}
