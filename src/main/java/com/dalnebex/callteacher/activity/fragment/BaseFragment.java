package com.dalnebex.callteacher.activity.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewParent;

import com.dalnebex.callteacher.ReleaseConfig;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.thirdcomponent.tracker.Tracker;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the app's fragments: reports the page returned by trackPage as started while the
 * fragment is resumed and as ended when it pauses, as the base activities do. trackPage may
 * return null to skip it.
 */
public abstract class BaseFragment extends Fragment {

	protected abstract PageInfo trackPage();

	/** The fragments shown inside this one's view once it asked for getChildFragmentManager; else null. */
	private Set<Fragment> children;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// back from the back stack: the children get their views again in this fragment's new view
		if (children != null) {
			for (Fragment child : children) {
				if (child.isDetached())
					getFragmentManager().beginTransaction().attach(child).commitAllowingStateLoss();
			}
		}
	}

	@Override
	public void onDestroyView() {
		// replaced or removed: the children lose their views with this one's, as nested fragments do
		if (isRemoving() && children != null) {
			for (Fragment child : children) {
				if (child.isAdded() && !child.isDetached())
					getFragmentManager().beginTransaction().detach(child).commitAllowingStateLoss();
			}
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		Fragment parent = getParentFragment();
		if (parent instanceof BaseFragment && ((BaseFragment) parent).children != null)
			((BaseFragment) parent).children.add(this);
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

	/**
	 * Undoes a custom title view set on the action bar: the bar shows the menu logo and the title
	 * again, as the menu screens set it up.
	 */
	protected void resetTitleView() {
		ActionBar bar = getActivity().getActionBar();
		bar.setDisplayShowCustomEnabled(false);
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE);
		bar.setHomeButtonEnabled(true);
		bar.setLogo(R.drawable.menu_icon);
	}

	/**
	 * Support library r7 has no nested fragments. Fragments shown inside this fragment's view (the
	 * pages of a pager) are held by the activity's manager, which finds their containers in this
	 * fragment's view once it is attached; they lose their views with this one's when it is
	 * replaced, and get them again when it comes back from the back stack.
	 */
	public FragmentManager getChildFragmentManager() {
		if (children == null)
			children = new LinkedHashSet<Fragment>();
		return getFragmentManager();
	}

	/**
	 * The fragment whose view holds this one's, found up the view tree through the containers of
	 * the same manager (see getChildFragmentManager); null when there is none.
	 */
	public Fragment getParentFragment() {
		View view = getView();
		if (view == null || getFragmentManager() == null)
			return null;
		for (ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
			int id = ((View) p).getId();
			if (id == View.NO_ID)
				continue;
			Fragment f = getFragmentManager().findFragmentById(id);
			if (f != null && f != this && f.getView() != null && holds(f.getView(), view))
				return f;
		}
		return null;
	}

	private static boolean holds(View ancestor, View view) {
		for (ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
			if (p == ancestor)
				return true;
		}
		return false;
	}
}
