/*
 * Shows the signed-in user's purchased packages in a list and reloads them when the page becomes
 * visible, after a purchase, or from the options menu. The list is fetched only while the page is
 * visible, after a 200 ms delay, and only until one load succeeds. The isLoad flag records that
 * success, and onDestroyView clears it. Every request carries the fragment's PACKAGEID, so hiding
 * or destroying the view can cancel the request in flight. The host activity must be a
 * UserActivity, because loadData drives its refresh indicator.
 */
package com.dalnebex.callteacher.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.callteacher.activity.CompressAsyncHttpResponseHandler;
import com.dalnebex.callteacher.activity.DalneBexConsumeActivity;
import com.dalnebex.callteacher.activity.UserActivity;
import com.dalnebex.callteacher.activity.adapter.DalneBexPackageAdapter;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.parser.DalneBexPackageParser;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.utils.IDUtils;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import java.util.List;

public class PackOrderDetailFragment extends BaseFragment {
	private Handler mHandler = new Handler();
	/**
	 * Allocated once per fragment in onCreate and set as the request id, so that NetCenter.cancel
	 * can target only this fragment's request.
	 */
	private int PACKAGEID = 0;
	private ListView mListView;
	private DalneBexPackageAdapter adapter;
	/**
	 * Set only when a load succeeds, so every visibility change before that schedules another
	 * attempt.
	 */
	private boolean isLoad = false;
	private View progressbar;
	private String id;
	private View btnBuy;

	/**
	 * @param id 查询套餐所用的用户名
	 */
	public static PackOrderDetailFragment newInstance(String id) {
		PackOrderDetailFragment fg = new PackOrderDetailFragment();
		Bundle bd = new Bundle();
		bd.putString("ID", id);
		fg.setArguments(bd);
		return fg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// With no arguments the fragment falls back to the stored user name, so newInstance is
		// needed only to show another user's packages.
		id = getArguments() != null ? getArguments().getString("ID") : PreferencesUtil.getUserName(getActivity());
		PACKAGEID = IDUtils.getInstance().allocateID();
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View layout = inflater.inflate(R.layout.fragment_packages, container, false);
		initView(layout);
		// The visibility hint can arrive before the view exists, so the first load is started here
		// as well as in setUserVisibleHint.
		if (getUserVisibleHint()) {
			if (!isLoad) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadData();
					}
				}, 200);
			}
		}
		return layout;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// progressbar is assigned in initView, so a non-null value means the view was built and
		// loadData can update the adapter.
		if (isVisibleToUser && progressbar != null) {
			if (!isLoad) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadData();
					}
				}, 200);
			}
		} else if (!isVisibleToUser) {
			// Leaving the page drops any delayed load still pending and cancels the running
			// request, so a page swiped past quickly does no network work.
			mHandler.removeCallbacksAndMessages(null);
			try {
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
		btnBuy = layout.findViewById(R.id.btn_buy);
		btnBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), DalneBexConsumeActivity.class);
				// 0x11 is the request code that onActivityResult checks to refresh the list after
				// a buy.
				startActivityForResult(intent, 0x11);
			};
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0x11 && resultCode == Activity.RESULT_OK) {
			loadData();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	};

	@Override
	public void onDestroyView() {
		mHandler.removeCallbacksAndMessages(null);
		try {
			// Cleared so that a view rebuilt later, for example on return to this page, fetches
			// the packages again.
			isLoad = false;
			NetCenter.getInstance().cancel(PACKAGEID);
		} catch (Exception e) {
			Log.d("", "server not start");
		}
		super.onDestroyView();
	}

	private void loadData() {
		RequestParameter rq = RequestParameter.build("http://user.school.example/dalnebex/user/packages");
		rq.put("username", id);
		rq.setId(PACKAGEID);
		NetCenter.getInstance().get(rq, new CompressAsyncHttpResponseHandler<List<com.dalnebex.callteacher.datastructure.Package>>(getActivity()) {

			protected List<com.dalnebex.callteacher.datastructure.Package> cOnParser(String response) throws Exception {
                DalneBexPackageParser opp = new DalneBexPackageParser();
                List<com.dalnebex.callteacher.datastructure.Package> packages = opp.parse(response);
                return packages;
			}

			protected void cOnFinished(RequestParameter request, List<com.dalnebex.callteacher.datastructure.Package> packages) {
				if (getActivity() != null) {
					try {
						// Runs only while attached, so a response that arrives after the fragment
						// has left its activity is dropped.
						adapter.setData(packages);
						adapter.notifyDataSetChanged();
						isLoad = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			protected void cOnFailed(RequestParameter request, Exception exception) {
				if (getActivity() != null)
					try {
						AlertUtils.showToast(getActivity(), exception.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
					}
			}

			protected void cOnCompleted(RequestParameter request) {
				if (getActivity() != null)
					try {
						((UserActivity) getActivity()).refreshComplete();
					} catch (Exception e) {
						e.printStackTrace();
					}
			}

		});
		((UserActivity) getActivity()).startRefresh();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b;
		switch (item.getItemId()) {
		// Item id 17 is the refresh action, and it reloads whatever isLoad holds.
		case 17:
			loadData();
			b = true;
			break;

		default:
			b = super.onOptionsItemSelected(item);
			break;
		}
		return b;
	}
	
    @Override
    protected PageInfo trackPage() {
            return new PageInfo(getString(R.string.string_tracker_mypackage), "/myPackage");
    }
}
