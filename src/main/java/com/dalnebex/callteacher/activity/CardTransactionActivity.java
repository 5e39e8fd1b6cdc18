/*
 * Shows the transaction history of one card in a list. onCreate reads the card id from the CARDID
 * intent extra and closes the screen with a toast when it is missing. Otherwise it sends one GET
 * request with the stored user name and the card id. The response is parsed into a ProductHistory
 * whose transactions fill the adapter, and the list shows its empty view until then. The home item
 * in the action bar closes the screen.
 */
package com.dalnebex.callteacher.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.callteacher.activity.adapter.DalneBexTransactionLogAdapter;
import com.dalnebex.callteacher.datastructure.ProductHistory;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.parser.DalneBexCardHistoryParser;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.utils.PreferencesUtil;

/**
 * 支持点读卡消费记录的地方
 * 
 * 
 */
public class CardTransactionActivity extends BaseActivity {

	private ActionBar bar;
	private ListView mListView;
	private String cardId;
	private DalneBexTransactionLogAdapter adapter;
	private View progressbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_transaction_log);
		initView();
		// The extra is read after initView, so the list and adapter exist even when the screen
		// closes right away.
		cardId = getIntent().getStringExtra("CARDID");
		if (TextUtils.isEmpty(cardId)) {
			AlertUtils.showToast(this, getString(R.string.load_failed));
			finish();
			// Returning here keeps loadData from sending a request for an activity that is already
			// finishing.
			return;
		}
		loadData();
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.lv_log);
		mListView.setEmptyView(findViewById(R.id.tv_empty_data));
		progressbar = findViewById(R.id.ll_progress);
		// Loading progress is shown by the window's indeterminate indicator, which loadData turns
		// on, not by this view.
		progressbar.setVisibility(View.GONE);
		adapter = new DalneBexTransactionLogAdapter(this);
		mListView.setAdapter(adapter);
		initTitle("消费记录", false);
	}

	private void loadData() {
		RequestParameter rp = RequestParameter.build(
				"https://user.service.example/app/user/card/history");
		rp.put("username", PreferencesUtil.getUserName(this));
		rp.put("cardId", cardId);
		rp.put("all", "true");
		NetCenter.getInstance().get(rp,
				new CompressAsyncHttpResponseHandler<ProductHistory>(this) {

					@Override
					protected ProductHistory cOnParser(String content)
							throws Exception {
						return new DalneBexCardHistoryParser().parse(content);
					}

					@Override
					protected void cOnFinished(RequestParameter arg0,
							ProductHistory pro) {
						// Runs with the parsed result: the adapter gets the transaction list and
						// is refreshed, so the rows replace the empty view.
						adapter.setData(pro.getTransactions());
						adapter.notifyDataSetChanged();

					}

					@Override
					protected void cOnFailed(RequestParameter arg0, Exception arg1) {
						AlertUtils.showToast(CardTransactionActivity.this,
								getString(R.string.string_load_failed_text));
					}

					@Override
					protected void cOnCompleted(RequestParameter arg0) {
						// The base handler calls cOnCompleted after success, failure and cancel,
						// so the indicator goes off in each of those outcomes.
						setProgressBarIndeterminateVisibility(false);
					}
				});
		// The indicator is turned on after the request is queued and turned off by cOnCompleted.
		setProgressBarIndeterminateVisibility(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Home closes the screen. Other items go to the superclass, and its result is returned.
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected PageInfo trackPage() {
		return new PageInfo(getString(R.string.string_tracker_cardtransaction),
				"/cardtransaction");
	}

}
