/*
 * Lists the user's study packages for a username taken from the arguments, or from preferences
 * when there are no arguments. The list loads after a 200 ms delay once the page is visible. The
 * request is tagged with PACKAGEID so it can be cancelled when the page is hidden or its view
 * destroyed. The one-argument factory sets TYPE 1, which installs a custom action bar with back
 * and buy items. The two-argument factory sets TYPE 0 and wires an external buy view instead. Both
 * buy paths start the consume page with request code 17, and a result of -1 reloads the list.
 */
package com.dalnebex.callteacher.activity.fragment;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.callteacher.activity.CompressAsyncHttpResponseHandler;
import com.dalnebex.callteacher.activity.DalneBexConsumeActivity;
import com.dalnebex.callteacher.activity.ParentActivity;
import com.dalnebex.callteacher.activity.adapter.DalneBexPackageAdapter;
import com.dalnebex.callteacher.datastructure.Package;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.parser.DalneBexPackageParser;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.utils.IDUtils;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import java.util.List;

/**
 * 学习套餐列表展示页面
 *
 */

public class NewPackOrderDetailFragment extends BaseFragment implements View.OnClickListener {

	private ListView mListView;
	private DalneBexPackageAdapter adapter;
	private View progressbar;
	/**
	 * Used only to post delayed loads, not for messages.
	 */
	private Handler mHandler = new Handler();
	private String id;
	private View btnBuy;
	/**
	 * Per-instance request id shared by loadData and the cancel calls.
	 */
	private int PACKAGEID = 0;
	private boolean isLoad = false;

	public static NewPackOrderDetailFragment newInstance(String id) {
		NewPackOrderDetailFragment fg = new NewPackOrderDetailFragment();
		Bundle bd = new Bundle();
		bd.putString("ID", id);
		// TYPE 1 makes onCreateView install the custom action bar.
		bd.putInt("TYPE", 1);
		fg.setArguments(bd);
		return fg;
	}

	public static NewPackOrderDetailFragment newInstance(String id, View buyView) {
		NewPackOrderDetailFragment fg = new NewPackOrderDetailFragment();
		Bundle bd = new Bundle();
		bd.putString("ID", id);
		bd.putInt("TYPE", 0);
		fg.setArguments(bd);
		// The buy view lives only in this field, not in the Bundle.
		fg.btnBuy = buyView;
		return fg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		id = (getArguments() != null) ? getArguments().getString("ID") : PreferencesUtil
				.getUserName(getActivity());
		PACKAGEID = IDUtils.getInstance().allocateID();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View layout = inflater.inflate(R.layout.fragment_packages, container,
				false);

		initView(layout);
		// A missing TYPE reads as 0, so no custom action bar is set up.
		if (getArguments() != null && getArguments().getInt("TYPE", 0) == 1) {
			initActionBar(inflater);
		}
		// Handles a page that is already visible when its view is built; setUserVisibleHint covers
		// later visibility.
		if (getUserVisibleHint() && !isLoad) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					loadData();
				}
			}, 200);
		}
		return layout;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// A non-null progressbar means initView has run and the adapter exists.
		if (isVisibleToUser && progressbar != null && !isLoad) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					loadData();
				}
			}, 200);
		} else if (!isVisibleToUser) {
			try {
				// Hiding the page cancels any in-flight package request.
				NetCenter.getInstance().cancel(PACKAGEID);
			} catch (Exception e) {
				Log.d("", "server not start");
			}
		}
	}

	private void initView(View layout) {
		mListView = (ListView) layout.findViewById(R.id.lv_package);
		mListView.setEmptyView(layout.findViewById(R.id.tv_empty_data));
		progressbar = layout.findViewById(R.id.ll_progress);
		progressbar.setVisibility(View.GONE);

		adapter = new DalneBexPackageAdapter(getActivity().getApplicationContext());
		mListView.setAdapter(adapter);

		if (null != btnBuy) {
			btnBuy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), DalneBexConsumeActivity.class);
					startActivityForResult(intent, 17);
				}
			});

		}

	}

	private void initActionBar(LayoutInflater inflater) {
		getActivity().getTitle();
		View view = inflater.inflate(R.layout.my_suit_top_menu, null);
		LinearLayout titleback = (LinearLayout) view
				.findViewById(R.id.title_back_btn);
		TextView buyView = (TextView) view.findViewById(R.id.right);
		titleback.setOnClickListener(this);
		buyView.setOnClickListener(this);
		// The custom layout replaces the home, logo and title display; setDisplayOptions then
		// leaves only the custom view shown.
		ActionBar bar = getActivity().getActionBar();
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayUseLogoEnabled(false);
		bar.setHomeButtonEnabled(false);

		/* 自定义布局添加到ActionBar */
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT,
				Gravity.CENTER);
		bar.setCustomView(view, lp);
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 17 with result code -1 reloads the list; other results go to the
		// superclass.
		if (requestCode == 17 && resultCode == -1) {
			loadData();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		resetTitleView();
		try {
			// Reset so that a recreated view loads again.
			isLoad = false;
			NetCenter.getInstance().cancel(PACKAGEID);
		} catch (Exception e) {
			Log.d("", "server not start");
		}
		super.onDestroyView();
	}

	/**
	 * Fetches packages tagged with PACKAGEID. Success fills the adapter and sets isLoad; failure
	 * shows a toast if the fragment is still attached.
	 */
	private void loadData() {

		RequestParameter rq = RequestParameter
				.build("http://user.service.example/dalnebex/user/packages");
		rq.put("username", id);
		rq.setId(PACKAGEID);
		NetCenter.getInstance().get(
				rq,
				new CompressAsyncHttpResponseHandler<List<Package>>(
						getActivity()) {

					@Override
					protected List<Package> cOnParser(String body)
							throws Exception {
						return new DalneBexPackageParser()
								.parse(body);
					}

					@Override
					protected void cOnFinished(RequestParameter request,
							List<Package> packages) {
						// A response arriving after detach is ignored.
						if (null != getActivity()) {
							try {
								adapter.setData(packages);
								adapter.notifyDataSetChanged();
								// Set only on success, so a failed load is retried on the next
								// visibility change.
								isLoad = true;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					protected void cOnFailed(
							com.jxl.netframe.RequestParameter request,
							Exception exception) {
						if (null != getActivity()) {
							AlertUtils.showToast(getActivity(), "数据加载失败，请重新尝试！");
						}
					}
					
					@Override
					protected void cOnCompleted(com.jxl.netframe.RequestParameter request) {
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// Menu item 17 reloads the list even if one is already loaded.
		case 17: {
			loadData();
			result = true;
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected PageInfo trackPage() {
		return new PageInfo(getString(R.string.string_tracker_mypackage),
				"/myPackage");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back_btn:
			// Assumes the host activity is a ParentActivity; the back item opens its menu.
			ParentActivity ha = (ParentActivity) getActivity();
			ha.openMenu();
			break;
		case R.id.right:
			Intent intent = new Intent();
			intent.setClass(getActivity(), DalneBexConsumeActivity.class);
			startActivityForResult(intent, 17);
			break;
		}

	}
}
