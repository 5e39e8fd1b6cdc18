/*
 * Inflates the teacher search layout, looks up its list, button and text field, and sets the
 * action bar to standard navigation with the search title and the menu logo; no listeners or data
 * are attached here.
 */
package com.dalnebex.callteacher.activity.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dalnebex.callteacher.mobile.R;

public class SearchTeacherFragment extends Fragment {

	private Button search;
	private EditText searchET;
	private ListView mListView;

	public static SearchTeacherFragment newInstance() {
		// Creates the fragment with no arguments, so nothing needs to be restored later.
		SearchTeacherFragment fg = new SearchTeacherFragment();
		return fg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_search_teacher,
				container, false);

		initView(layout);
		initActionBar();

		return layout;
	}

	private void initView(View layout) {
		mListView = (ListView) layout.findViewById(R.id.lv_teacher);
		search = (Button) layout.findViewById(R.id.btn_search);
		searchET = (EditText) layout.findViewById(R.id.et_search);
	}

	private void initActionBar() {
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// Custom view display is switched on and then off below, so the final state shows no
		// custom view.
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setLogo(R.drawable.menu_icon);
		actionBar.setDisplayShowCustomEnabled(false);
		// The title comes from a string resource, and standard navigation mode hides any tabs on
		// the action bar.
		actionBar.setTitle(getString(R.string.string_search_teacher_label));

		// 设置为标准导航
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}
}
