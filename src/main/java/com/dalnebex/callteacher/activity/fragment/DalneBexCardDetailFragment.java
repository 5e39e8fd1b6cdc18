/*
 * Shows the user's card list and coin balance, and lets the user buy more or open a card's
 * transactions. The balance is first drawn from cached JSON in shared preferences, which is parsed
 * on a worker thread and passed back through mHandler. The card list is fetched from the server
 * under a request id allocated in onCreate, so it can be cancelled when the page is hidden or its
 * view is destroyed. Loading starts 200 ms after the view is created, or when the page becomes
 * visible, and stops repeating once isLoad is set. The host activity must be a UserActivity,
 * because loadData casts to it to start and end the refresh indicator.
 */
package com.dalnebex.callteacher.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.callteacher.activity.CardTransactionActivity;
import com.dalnebex.callteacher.activity.CompressAsyncHttpResponseHandler;
import com.dalnebex.callteacher.activity.DalneBexCardProductActivity;
import com.dalnebex.callteacher.activity.UserActivity;
import com.dalnebex.callteacher.activity.adapter.DalneBexCardAdapter;
import com.dalnebex.callteacher.activity.dispatcher.DispatcherCenter;
import com.dalnebex.callteacher.activity.dispatcher.UpdateListener;
import com.dalnebex.callteacher.datastructure.Balance;
import com.dalnebex.callteacher.datastructure.DalneBexCard;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.parser.BalanceParser;
import com.dalnebex.callteacher.parser.DalneBexCardParser;
import com.dalnebex.callteacher.parser.RemoteException;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.utils.IDUtils;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import java.util.List;

public class DalneBexCardDetailFragment extends BaseFragment implements UpdateListener {
	private ListView mListView;
	private View charge;
	private View progressbar;
	private String id;
	private DalneBexCardAdapter adapter;
	private TextView balance;

	/**
	 * Set only after a card list has been applied to the adapter, and cleared in onDestroyView, so
	 * a recreated view fetches again.
	 */
	private boolean isLoad = false;

	/**
	 * The id is stored in the arguments bundle so it survives recreation of the fragment; onCreate
	 * falls back to the stored user name when there are no arguments.
	 */
	public static DalneBexCardDetailFragment newInstance(String id) {
		DalneBexCardDetailFragment fg = new DalneBexCardDetailFragment();
		Bundle bd = new Bundle();
		bd.putString("ID", id);
		fg.setArguments(bd);

		return fg;
	}

	/**
	 * Replaced in onCreate by a freshly allocated id, so each instance can cancel only its own
	 * card-list request.
	 */
	private int CARD_LIST_ID = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		id = (getArguments() != null) ? getArguments().getString("ID") : PreferencesUtil.getUserName(getActivity());
		CARD_LIST_ID = IDUtils.getInstance().allocateID();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View layout = inflater.inflate(R.layout.fragment_dalnebex_card, container, false);

		initView(layout);
		// Paired with removeBalanceListener in onDestroyView, so each created view is registered
		// exactly once.
		DispatcherCenter.getInstance().registerBalanceListener(this);
		// Covers a page that is already visible when its view is built; setUserVisibleHint handles
		// a page that becomes visible later.
		if (this.getUserVisibleHint() && !isLoad) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					loadViewData();
				}
			}, 200);
		}

		return layout;
	}

	/**
	 * The delayed runnable can fire after the fragment has been detached, so a null activity ends
	 * the load before any preferences or network call uses it.
	 */
	private void loadViewData() {
		if (getActivity() == null) {
			return;
		}
		loadLocalBalance();
		loadData();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// progressbar is assigned only in initView, so a non-null value means the views exist and
		// the adapter can receive data.
		if (isVisibleToUser && progressbar != null && !isLoad) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					loadViewData();
				}
			}, 200);
		} else if (!isVisibleToUser) {
			// Hiding the page cancels only the card-list request, because the balance requests
			// carry no id.
			try {
				Log.e("", getClass().getName() + ":cancel:" + CARD_LIST_ID);
				NetCenter.getInstance().cancel(CARD_LIST_ID);
			} catch (Exception e) {
				Log.d("", "server not start");
			}
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	private void loadLocalBalance() {
		String bJson = getActivity().getSharedPreferences("userInform", 0).getString("PREF_KEY_BALANCE_JSON",
				"");
		if (!TextUtils.isEmpty(bJson)) {
			// Parsing happens off the main thread, and the result is posted to mHandler so that
			// initViewData touches the TextView on the handler's thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Balance b = new BalanceParser().parse(bJson);
						mHandler.sendMessage(mHandler.obtainMessage(MSG_LOCAL_BALANCE, b));
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * The total is drawn in the theme color and followed by the coin label, for example a total of
	 * 120 gives "120" colored over span 0..3, then " " and the label.
	 */
	private void initViewData(Balance balance) {
		String value = new StringBuilder().append(balance.getTotal()).toString();

		SpannableStringBuilder ssb = new SpannableStringBuilder();
		SpannableString ss = new SpannableString(value);
		ss.setSpan(new ForegroundColorSpan(PreferencesUtil.getThemeColor(getActivity())), 0, value.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		ssb.append(ss).append(" ").append(getString(R.string.string_dalnebex_coin));

		this.balance.setText(ssb);
	}

	/**
	 * Fetches the balance, writes the raw response to the same preference key that
	 * loadLocalBalance reads, then notifies listeners and draws the value directly.
	 */
	private void loadUserBalance() {
		RequestParameter rq = RequestParameter.build("http://account.example/dalnebex/user/balance");
		rq.put("username", id);
		NetCenter.getInstance().get(rq, new CompressAsyncHttpResponseHandler<Balance>(getActivity()) {

			@Override
			protected Balance cOnParser(String response) throws Exception {
				Balance b = new BalanceParser().parse(response);
				// 本地保存余额信息（响应速度）
				try {
					getActivity().getSharedPreferences("userInform", Context.MODE_PRIVATE).edit()
							.putString("PREF_KEY_BALANCE_JSON", response).commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return b;
			}

			@Override
			protected void cOnFinished(RequestParameter request, Balance balance) {
				try {
					DispatcherCenter.getInstance().notifyBalance();
					initViewData(balance);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void cOnFailed(RequestParameter request, Exception error) {

			}

			@Override
			protected void cOnCompleted(RequestParameter request) {

			}
		});
	}

	private void loadData() {
		RequestParameter rq = RequestParameter.build("http://account.example/dalnebex/user/cards");
		rq.put("username", id);
		// The id ties this request to the cancel calls in setUserVisibleHint and onDestroyView.
		rq.setId(CARD_LIST_ID);
		NetCenter.getInstance().get(rq, new CompressAsyncHttpResponseHandler<List<DalneBexCard>>(getActivity()) {

			@Override
			protected List<DalneBexCard> cOnParser(String response) throws Exception {
				return new DalneBexCardParser().parse(response);
			}

			@Override
			protected void cOnFinished(RequestParameter request, List<DalneBexCard> cards) {
				// Callbacks can arrive after the fragment has left its activity, so each one
				// checks for null before touching views or casting the host.
				if (getActivity() == null) {
					return;
				}
				try {
					adapter.setData(cards);
					adapter.notifyDataSetChanged();
					isLoad = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void cOnFailed(RequestParameter request, Exception error) {
				if (getActivity() == null) {
					return;
				}
				try {
					AlertUtils.showToast(DalneBexCardDetailFragment.this.getActivity(), error.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void cOnCompleted(RequestParameter request) {
				if (getActivity() == null) {
					return;
				}
				try {
					((UserActivity) getActivity()).refreshComplete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		((UserActivity) getActivity()).startRefresh();
	}

	private void initView(View layout) {
		mListView = (ListView) layout.findViewById(R.id.lv_card);
		mListView.setEmptyView(layout.findViewById(R.id.tv_empty_data));
		progressbar = layout.findViewById(R.id.ll_progress);
		// Views are fetched here once per inflated layout; the list shows tv_empty_data whenever
		// the adapter is empty.
		progressbar.setVisibility(View.GONE);
		charge = layout.findViewById(R.id.btn_buy);
		balance = (TextView) layout.findViewById(R.id.tv_balance);
		adapter = new DalneBexCardAdapter(getActivity().getApplicationContext());
		mListView.setAdapter(adapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked item is read from the adapter through the parent, and its id is
				// passed as CARDID to the transaction screen.
				DalneBexCard card = (DalneBexCard) parent.getItemAtPosition(position);
				Intent intent = new Intent();
				intent.putExtra("CARDID", card.getId());
				intent.setClass(getActivity(), CardTransactionActivity.class);
				getActivity().startActivity(intent);
			}
		});

		charge.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), DalneBexCardProductActivity.class);
				// The request code 18 is matched in onActivityResult to reload after a purchase.
				startActivityForResult(intent, 18);
			}
		});
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// After a successful purchase, the balance and the cards are fetched again after 500 ms;
		// any other result goes to the superclass.
		if (requestCode == 18 && resultCode == Activity.RESULT_OK) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					loadUserBalance();
					loadData();
				}
			}, 500);

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Message codes handled by mHandler: 21 carries a parsed Balance to draw, and 25 asks for the
	 * cached balance to be reread.
	 */
	private final int MSG_LOCAL_BALANCE = 21;
	private final int MSG_UPDATE_BALANCE = 25;
	private Handler mHandler = new Handler() {

		public void dispatchMessage(Message msg) {
			// The default dispatch runs first; the switch then handles the codes, and its try
			// swallows failures, such as a view that is no longer usable.
			super.dispatchMessage(msg);
			try {
				switch (msg.what) {
				case MSG_LOCAL_BALANCE:
					Balance b = (Balance) msg.obj;
					if (b != null) {
						initViewData(b);
					}
					break;
				case MSG_UPDATE_BALANCE:
					loadLocalBalance();
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	@Override
	public void onDestroyView() {
		try {
			// The flag is reset before the calls that may throw, so a later view still reloads
			// even if NetCenter fails.
			isLoad = false;
			DispatcherCenter.getInstance().removeBalanceListener(this);
			NetCenter.getInstance().cancel(CARD_LIST_ID);
		} catch (Exception e) {
			Log.d("", "server not start");
		}

		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		switch (item.getItemId()) {
		// Menu item 17 reloads the cached balance and the card list, then fetches a fresh balance
		// from the server.
		case 17:
			loadViewData();
			refreshBalance();
			break;
		default:
			flag = super.onOptionsItemSelected(item);
			break;
		}

		return flag;
	}

	/**
	 * Like loadUserBalance it parses and caches the response, but on success it only notifies
	 * DispatcherCenter and does not redraw here.
	 */
	private void refreshBalance() {
		RequestParameter rq = RequestParameter.build("http://account.example/dalnebex/user/balance");
		rq.put("username", id);
		NetCenter.getInstance().get(rq, new CompressAsyncHttpResponseHandler<Balance>(getActivity()) {

			@Override
			protected Balance cOnParser(String response) throws Exception {
				Balance b = new BalanceParser().parse(response);
				// 本地保存余额信息（响应速度）
				try {
					getActivity().getSharedPreferences("userInform", Context.MODE_PRIVATE).edit()
							.putString("PREF_KEY_BALANCE_JSON", response).commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return b;
			}

			@Override
			protected void cOnFinished(RequestParameter request, Balance balance) {
				try {
					DispatcherCenter.getInstance().notifyBalance();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void cOnFailed(RequestParameter request, Exception error) {

			}

			@Override
			protected void cOnCompleted(RequestParameter request) {

			}
		});
	}

	@Override
	public void update(String key, Object extra) {
		// Only the BALANCE key matters; the work is posted to mHandler, so the cached balance is
		// reread and drawn through the same path as at startup.
		if ("BALANCE".equals(key)) {
			mHandler.sendEmptyMessage(MSG_UPDATE_BALANCE);
		}
	}

	@Override
	protected PageInfo trackPage() {
		return new PageInfo(getString(R.string.string_tracker_mycard), "/myCard");
	}
}
