/*
 * Hosts a set of user-center pages in a ViewPager with a MenuBar of tabs above it, built from the
 * user_center_tab string array. A tab selection moves the pager, and a page swipe checks the
 * matching tab. This relies on tab ids equalling page indexes. The user id from the arguments, or
 * the stored user name, is handed to the pager adapter. Activity results are forwarded to the page
 * currently shown.
 */
package com.dalnebex.callteacher.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.dalnebex.callteacher.activity.UserActivity;
import com.dalnebex.callteacher.activity.adapter.UserCenterPagerAdapter;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.PreferencesUtil;
import com.dalnebex.callteacher.widget.menubar.MenuBar;

/**
 * 功能描述:<br>
 * 用户中心
 * 
 */
public class UserCenterFragment extends BaseFragment implements
		RadioGroup.OnCheckedChangeListener {

	private MenuBar bar;
	private ViewPager vp;
	private UserCenterPagerAdapter adapter;
	private String id;

	public static UserCenterFragment newInstance(String userId) {
		UserCenterFragment fg = new UserCenterFragment();
		Bundle bd = new Bundle();
		bd.putString("ID", userId);
		fg.setArguments(bd);
		return fg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		id = getArguments() != null ? getArguments().getString("ID")
				: PreferencesUtil.getUserName(getActivity());
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_user_center,
				container, false);
		initView(layout);
		return layout;
	}

	private void initView(View layout) {
		vp = (ViewPager) layout.findViewById(R.id.vp_user_center);
		// Keeps up to four pages on each side of the current one alive, so their loaded state
		// survives swiping.
		vp.setOffscreenPageLimit(4);
		adapter = new UserCenterPagerAdapter(this.getChildFragmentManager(), id);
		vp.setAdapter(adapter);
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The listener is detached while the tab is checked, because otherwise
				// onCheckedChanged would call setCurrentItem for the page that is already being
				// selected.
				bar.setOnCheckedChangeListener(null);
				bar.check(position);
				bar.setOnCheckedChangeListener(UserCenterFragment.this);
				((UserActivity) (getActivity())).refreshComplete();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// bar is assigned after the page listener is set, which works because that listener only
		// reads bar when a page is selected.
		String[] title = getResources().getStringArray(R.array.user_center_tab);
		bar = (MenuBar) layout.findViewById(R.id.mb_menu);
		bar.init(title);
		bar.check(0);
		bar.setOnCheckedChangeListener(this);
		getActivity().getActionBar().setTitle(
				getString(R.string.string_user_center));
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The checked id is used directly as the page index, so tab 2 shows page 2.
		vp.setCurrentItem(checkedId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the current page receives the result; getItem is asked for the fragment at that
		// index.
		adapter.getItem(vp.getCurrentItem()).onActivityResult(requestCode,
				resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected PageInfo trackPage() {
		// 不上报
		return null;
	}
}
