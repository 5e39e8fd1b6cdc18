/*
 * Shows a paged transaction history in a list for one user, taken from the fragment arguments or,
 * when there are none, the stored user name. A TransactionPageModel sends the requests with the
 * shared params map. Its response handler replaces or appends adapter data and reports the running
 * item count back through responseOK. The first page is requested once the fragment's views exist
 * and it is visible to the user. Later pages are requested when the list comes to rest scrolled to
 * its end. While a request runs, the progress bar is shown and the host activity is told the
 * refresh started, and both are undone when the request completes.
 */
package com.dalnebex.callteacher.activity.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.jxl.netframe.RequestParameter;
import com.dalnebex.callteacher.activity.CompressAsyncHttpResponseHandler;
import com.dalnebex.callteacher.activity.TransactionDetailActivity;
import com.dalnebex.callteacher.activity.adapter.DalneBexTransactionLogAdapter;
import com.dalnebex.callteacher.datastructure.ProductHistory;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.pagemodel.TransactionPageModel;
import com.dalnebex.callteacher.parser.DalneBexProductHistoryParser;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述:<br>
 * 交易记录详情
 * 
 */
public class TransactionDetailFragment extends BaseFragment {
	private ListView mListView;
	private View progressbar;
	private DalneBexTransactionLogAdapter adapter;
	/**
	 * Set after each response: true when a page came back with fewer than 10 items, which stops
	 * the scroll listener from asking for more.
	 */
	private boolean isFinish = false;
	private String id;
	private Handler mHandler = new Handler();
	private TransactionPageModel pageModel;
	/**
	 * Request parameters handed to the page model; holds only "username" mapped to the resolved
	 * id.
	 */
	private Map<String, String> params;
	/**
	 * True once a response has been applied; prevents repeat first loads and is cleared when the
	 * view is destroyed.
	 */
	private boolean isLoad = false;

	/**
	 * The id is stored under "ID", the same key onCreate reads back.
	 */
	public static TransactionDetailFragment newInstance(String id) {
		TransactionDetailFragment fg = new TransactionDetailFragment();
		Bundle bd = new Bundle();
		bd.putString("ID", id);
		fg.setArguments(bd);
		return fg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Without arguments the id falls back to the user name saved in preferences.
		id = getArguments() != null ? getArguments().getString("ID")
				: PreferencesUtil.getUserName(getActivity());
		params = new HashMap<String, String>();
		params.put("username", id);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View layout = inflater.inflate(R.layout.fragment_transaction_log,
				container, false);
		initView(layout);
		return layout;
	}

	private void initView(View layout) {
		mListView = (ListView) layout.findViewById(R.id.lv_log);
		// The list shows tv_empty_data instead of rows while the adapter is empty.
		mListView.setEmptyView(layout.findViewById(R.id.tv_empty_data));
		progressbar = layout.findViewById(R.id.ll_progress);
		adapter = new DalneBexTransactionLogAdapter(getActivity()
				.getApplicationContext());
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// Loads the next page only when scrolling stops with the last row visible, the
					// list is scrolled away from the top, and the last page was full; a list short
					// enough to show its first row never pages.
					if (view.getFirstVisiblePosition() != 0
							&& view.getLastVisiblePosition() == view.getCount() - 1
							&& !isFinish) {
						pageModel.postNext();
					}
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		// The anonymous subclass wraps postNext and postRefresh so every request first shows the
		// progress bar and calls refreshStart on the host activity; cOnCompleted reverses both.
		pageModel = new TransactionPageModel(params,
				new CompressAsyncHttpResponseHandler<ProductHistory>(
						getActivity()) {
					@Override
					protected ProductHistory cOnParser(String response)
							throws Exception {
						return new DalneBexProductHistoryParser().parse(response);
					}

					@Override
					protected void cOnFinished(
							RequestParameter requestParameter,
							ProductHistory history) {
						// Responses arriving after the fragment lost its activity or was detached
						// are dropped.
						if (getActivity() != null && !isDetached()) {
							try {
								// A current page id of 0 means a first load, so the list is
								// replaced; otherwise the new rows are appended.
								if (pageModel.getCurrentPageId() == 0)
									adapter.setData(history.getTransactions());
								else
									adapter.appendData(history
											.getTransactions());
								// Example: a page of 7 items sets isFinish to true, while a page
								// of 10 or more leaves paging open.
								isFinish = history.getTransactions().size() >= 10 ? false
										: true;
								adapter.notifyDataSetChanged();
								// The value passed to responseOK is the total item count so far: a
								// first page of 10 gives 10, and a following page of 7 gives 10 +
								// 7 = 17; an empty page leaves the count unchanged.
								int fetchNum = history.getTransactions().size();
								int lastNum = pageModel.getCurrentPageId();
								if (lastNum == 0) {
									lastNum = fetchNum > 0 ? fetchNum : lastNum;
								} else {
									lastNum = fetchNum > 0 ? lastNum
											+ fetchNum : lastNum;
								}
								pageModel.responseOK(lastNum);
								isLoad = true;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					protected void cOnFailed(RequestParameter requestParameter,
							Exception exception) {
						if (getActivity() != null && !isDetached()) {
							AlertUtils.showToast(getActivity(), "数据加载失败，请重新尝试！");
						}

					}

					// Runs whether the request succeeded or failed, so the progress bar is always
					// hidden; the cast needs a TransactionDetailActivity host, and any exception
					// is only printed.
					@Override
					protected void cOnCompleted(
							RequestParameter requestParameter) {
						if (getActivity() != null && !isDetached()) {
							try {
								progressbar.setVisibility(View.GONE);
								((TransactionDetailActivity) getActivity())
										.refreshComplete();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}) {
			@Override
			public void postNext() {
				try {
					((TransactionDetailActivity) getActivity())
							.refreshStart();
					progressbar.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.postNext();
			}

			@Override
			public void postRefresh() {
				try {
					((TransactionDetailActivity) getActivity())
							.refreshStart();
					progressbar.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.postRefresh();
			}
		};
		// Covers the case where the fragment is already visible when its view is built; the
		// refresh runs 200 ms later through mHandler.
		if (getUserVisibleHint() && !isLoad) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					pageModel.postRefresh();
				}
			}, 200L);
		}

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// progressbar is null until initView has run, so this path only fires for a view that
		// already exists and has not loaded yet.
		if (isVisibleToUser && progressbar != null && !isLoad) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					pageModel.postRefresh();
				}
			}, 200L);
		}
	}

	@Override
	public void onDestroyView() {
		// Cleared so that a recreated view loads its first page again.
		isLoad = false;
		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The menu item with id 17 re-runs postRefresh.
		case 17:
			pageModel.postRefresh();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected PageInfo trackPage() {
		return new PageInfo(getString(R.string.string_tracker_mylog),
				"/myTransactionLog");
	}

}
