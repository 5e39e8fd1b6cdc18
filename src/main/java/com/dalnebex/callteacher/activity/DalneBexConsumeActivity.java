/*
 * Lists packages that can be exchanged for the user's coin balance and submits an exchange for the
 * selected one. onCreate reads the username, starts the package fetch, and hooks up a checkbox
 * that reloads the list after a short delay; onResume fetches the balance, which is shown in
 * lastValue. On the buy button, the selected package's price is compared with that shown balance:
 * too little opens a dialog leading to the card product screen, while enough opens a confirmation
 * dialog whose confirm posts a JSON consume request. A successful consume refreshes the balance,
 * returns RESULT_OK and finishes. onStop cancels the list and consume requests by id.
 */
package com.dalnebex.callteacher.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.callteacher.activity.adapter.DalneBexConsumePackageAdapter;
import com.dalnebex.callteacher.activity.dispatcher.DispatcherCenter;
import com.dalnebex.callteacher.datastructure.Balance;
import com.dalnebex.callteacher.datastructure.Package;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.parser.BalanceParser;
import com.dalnebex.callteacher.parser.BooleanParser;
import com.dalnebex.callteacher.parser.DalneBexConsumePackageParser;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.utils.IDUtils;
import com.dalnebex.callteacher.utils.PreferencesUtil;
import com.dalnebex.callteacher.widget.MessageDialogYesNo;

import java.nio.charset.UnsupportedCharsetException;
import java.util.List;

import org.apache.http.entity.StringEntity;

/**
 * Description:兑换套餐界面
 * 
 */
public class DalneBexConsumeActivity extends BaseActivity implements android.view.View.OnClickListener {

    private ListView mListView;
    private Button btnBuy;
    private View progressbar;
    private DalneBexConsumePackageAdapter mAdapter;
    /**
     * Username read from preferences in onCreate; it is sent as the username for the package list
     * and balance queries and passed as the ID extra when opening the card product screen.
     */
    private String id;
    /**
     * Holds the balance total as plain digits, written by refreshBalance; onClick parses this text
     * back to an int to compare it against package prices.
     */
    private TextView lastValue;
    /**
     * Used only to log the charset exception raised while building the consume request body.
     */
    private final String TAG = getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_packageproduct_new);

        lastValue = (TextView) findViewById(R.id.lastvalue);
        mListView = (ListView) findViewById(R.id.lv_card);
        btnBuy = (Button) findViewById(R.id.btn_buy);
        btnBuy.setText(getString(R.string.string_exchange));
        btnBuy.setOnClickListener(this);
        progressbar = findViewById(R.id.ll_progress);
        progressbar.setVisibility(View.GONE);
        mAdapter = new DalneBexConsumePackageAdapter(this);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                mAdapter.select(position);
            }
        });

        showMe = (CheckBox) findViewById(R.id.cb_showme);
        showMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Removing the pending runnable before posting it again means a burst of toggles
                // within 500 ms yields a single reload, run 500 ms after the last toggle.
                mHandler.removeCallbacks(loadRun);
                mHandler.postDelayed(loadRun, 500);
            }
        });
        // Allocated before loadDalneBexDeals so that the list request carries an id onStop can
        // cancel; the consume request id keeps its initial value of 21.
        DALNEBEX_PACKAGE_RPID = IDUtils.getInstance().allocateID();
        id = PreferencesUtil.getUserName(this);
        loadDalneBexDeals();
        initTitle("兑换套餐", false);
    }

    private void initActionBar() {

        ActionBar bar = getActionBar();
        bar.setTitle(getString(R.string.string_ozingcoin_exchange));
    }

    /**
     * Ids that tag the package list request and the consume request, so onStop can cancel each of
     * them.
     */
    private int DALNEBEX_PACKAGE_RPID = 20;
    private int DALNEBEX_PACKAGE_SUB_RPID = 21;

    @Override
    protected void onResume() {

        super.onResume();
        // Runs on each resume, so the shown balance is fetched again whenever the activity returns
        // to the foreground, including after the card product screen opened from
        // showBuyCoinDialogue.
        refreshBalance();
    }

    @Override
    protected void onStop() {

        try {
            // The balance request sets no id, so only these two requests are cancelled here;
            // exceptions are printed so that super.onStop still runs.
            NetCenter.getInstance().cancel(DALNEBEX_PACKAGE_RPID);
            NetCenter.getInstance().cancel(DALNEBEX_PACKAGE_SUB_RPID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    /**
    * 加载可兑换套餐列表
    */
    private void loadDalneBexDeals() {

        RequestParameter rq = RequestParameter.build("http://account.example/dalnebex/packages");
        rq.put("username", id);
        rq.put("source", "android");
        rq.setId(DALNEBEX_PACKAGE_RPID);
        NetCenter.getInstance().get(rq, new CompressAsyncHttpResponseHandler<List<Package>>(this) {
            @Override
            protected List<Package> cOnParser(String result) throws Exception {

                return new DalneBexConsumePackageParser().parse(result);
            }

            @Override
            protected void cOnFinished(RequestParameter request, List<Package> o) {

                try {
                    mAdapter.setData(o);
                    mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void cOnFailed(RequestParameter request, Exception exception) {

                Log.e("com.dalnebex.callteacher.activity.fragment.Userfragment",
                        "load card product failed![" + exception.getMessage() + "]");
            }

            @Override
            protected void cOnCompleted(RequestParameter request) {

            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_buy:
                // Null when no row is selected; declared final because the dialog listener below
                // reads it.
                final Package cp = mAdapter.getSelectItem();
                if (cp == null) {
                    AlertUtils.showToast(this, getString(R.string.string_choice_one));
                } else if (cp.getPrice() > Integer.parseInt(lastValue.getText().toString().trim())) {
                    showBuyCoinDialogue(cp);
                } else {
                    int themeColor = PreferencesUtil.getThemeColor(this);
                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                    ssb.append(getString(R.string.string_exchange));
                    String packageName = cp.getName();
                    SpannableString ssName = new SpannableString(packageName);
                    // The package name and the price are each coloured with the theme colour over
                    // their whole length, between the fixed resource strings.
                    ssName.setSpan(new ForegroundColorSpan(themeColor), 0, packageName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.append(ssName);
                    ssb.append(getString(R.string.string_exchange_content2));
                    // The comma flag groups digits using the default locale, so a price of 12000
                    // shows as 12,000 in an English locale.
                    String pay = String.format("%1$,d", cp.getPrice());
                    SpannableString ssPrice = new SpannableString(pay);
                    ssPrice.setSpan(new ForegroundColorSpan(themeColor), 0, pay.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.append(ssPrice);
                    ssb.append(getString(R.string.string_dalnebex_coin));

                    MessageDialogYesNo dialog = new MessageDialogYesNo(this);
                    dialog.build(new MessageDialogYesNo.MessageDialogListener() {

                        @Override
                        public void confirm() {

                            // Disabled from confirm until cOnCompleted re-enables it, so a second
                            // consume cannot be started while one is in flight.
                            btnBuy.setEnabled(false);
                            // Builds by hand a JSON array holding one object with productId, a
                            // fixed productType, studentUsername from preferences, productDesc and
                            // a productQuantity of 1, all as string values; the id and description
                            // are inserted as they are.
                            StringBuffer buffer = new StringBuffer();
                            buffer.append("[{");
                            buffer.append("\"productId\":\"");
                            buffer.append(cp.getId());
                            buffer.append("\",");
                            buffer.append("\"productType\":\"OZING_PACKAGE\",");
                            buffer.append("\"studentUsername\":\"");
                            buffer.append(PreferencesUtil.getUserName(DalneBexConsumeActivity.this));
                            buffer.append("\",");
                            buffer.append("\"productDesc\":\"");
                            buffer.append(cp.getDescription());
                            buffer.append("\",");
                            buffer.append("\"productQuantity\":\"1\"");
                            buffer.append("}]");
                            String json = buffer.toString();
                            RequestParameter rq = RequestParameter.build("http://account.example/dalnebex/user/consume");
                            rq.setId(DALNEBEX_PACKAGE_SUB_RPID);
                            try {

                                // The body is sent as UTF-8 JSON; if the charset is refused, the
                                // exception is only logged and the request is posted without an
                                // entity.
                                StringEntity entity = new StringEntity(json, "UTF-8");

                                entity.setContentType("application/json");
                                entity.setContentEncoding("utf-8");
                                rq.setEntity(entity);
                            } catch (UnsupportedCharsetException e) {

                                Log.d(TAG, e.getMessage());
                            }

                            NetCenter.getInstance().post(rq, new CompressAsyncHttpResponseHandler<Boolean>(DalneBexConsumeActivity.this) {

                                @Override
                                protected Boolean cOnParser(String result) throws Exception {

                                    // The consume response is reduced to a Boolean, which decides
                                    // success in cOnFinished.
                                    return new BooleanParser().parse(result);
                                }

                                @Override
                                protected void cOnFinished(RequestParameter request, Boolean o) {

                                    try {
                                        // Only a true result refreshes the balance, reports
                                        // RESULT_OK to the caller and closes the screen; false
                                        // leaves the screen open, and a null result fails unboxing
                                        // inside the try and is only printed.
                                        if (o) {
                                            refreshBalance();
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                protected void cOnFailed(RequestParameter request, Exception exception) {

                                    try {
                                        // Shows the server's exception message when there is one,
                                        // otherwise the generic cannot-buy string.
                                        AlertUtils.showToast(DalneBexConsumeActivity.this,
                                                TextUtils.isEmpty(exception.getMessage()) ? getString(R.string.string_can_not_buy) : exception.getMessage());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                protected void cOnCompleted(RequestParameter request) {

                                    try {
                                        // Re-enables the exchange button after either outcome,
                                        // undoing the disable done in confirm.
                                        btnBuy.setEnabled(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }

                        @Override
                        public void cancel() {

                        }

                    }, getString(R.string.confirm_exchange), getString(R.string.cancel)).setContent(ssb).showAtLocation((View) findViewById(R.id.ll_root),
                            Gravity.CENTER, 0, 0);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Shown when the price exceeds the displayed balance; confirming opens the card product screen
     * with startActivity, so no result comes back here and the balance is fetched again by
     * onResume instead.
     */
    private void showBuyCoinDialogue(final Package cp) {

        int themeColor = PreferencesUtil.getThemeColor(this);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getString(R.string.string_exchange));
        String packageName = cp.getName();
        SpannableString ssName = new SpannableString(packageName);
        ssName.setSpan(new ForegroundColorSpan(themeColor), 0, packageName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(ssName);
        ssb.append(getString(R.string.string_exchange_content2));
        String pay = String.format("%1$,d", cp.getPrice());
        SpannableString ssPrice = new SpannableString(pay);
        ssPrice.setSpan(new ForegroundColorSpan(themeColor), 0, pay.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(ssPrice);
        ssb.append(getString(R.string.string_dalnebex_coin));

        MessageDialogYesNo dialog = new MessageDialogYesNo(this);
        dialog.build(new MessageDialogYesNo.MessageDialogListener() {

            @Override
            public void confirm() {

                Intent intent = new Intent();
                intent.setClass(DalneBexConsumeActivity.this, DalneBexCardProductActivity.class);
                intent.putExtra("ID", id);
                startActivity(intent);
            }

            @Override
            public void cancel() {

            }

        }, getString(R.string.confirm_buy), getString(R.string.cancel)).setContent("星币不足，请购买星币").showAtLocation((View) findViewById(R.id.ll_root), Gravity.CENTER,
                0, 0);
    }

    /**
     * 刷新星币
     */
    private void refreshBalance() {

        // Called from onResume and after a successful consume; the balance is queried by the
        // stored username.
        RequestParameter rq = RequestParameter.build("http://account.example/dalnebex/user/balance");
        rq.put("username", id);
        NetCenter.getInstance().get(rq, new CompressAsyncHttpResponseHandler<Balance>(this) {
            @Override
            protected Balance cOnParser(String result) throws Exception {

                // Parsing comes first, so a response the parser rejects throws before the raw text
                // is stored; a parsed response is saved as-is in the userInform preferences under
                // the balance JSON key.
                Balance b = new BalanceParser().parse(result);
                try {
                    final String PERFERENCE_NAME = "userInform";
                    final String PREF_KEY_BALANCE_JSON = "PREF_KEY_BALANCE_JSON";
                    getSharedPreferences(PERFERENCE_NAME, Context.MODE_PRIVATE).edit().putString(PREF_KEY_BALANCE_JSON, result).commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return b;

            }

            @Override
            protected void cOnFinished(RequestParameter request, Balance b) {

                try {
                    // DispatcherCenter is notified before the label is set; the total is written
                    // as plain digits so that onClick can parse it back with Integer.parseInt.
                    DispatcherCenter.getInstance().notifyBalance();
                    lastValue.setText(String.valueOf(b.getTotal()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void cOnFailed(RequestParameter request, Exception exception) {

            }

            @Override
            protected void cOnCompleted(RequestParameter request) {

            }
        });
    }

    private CheckBox showMe;

    private Handler mHandler = new Handler();
    /**
     * Debounced reload posted through mHandler by the checkbox listener; it simply reruns
     * loadDalneBexDeals.
     */
    private Runnable loadRun = new Runnable() {

        @Override
        public void run() {

            loadDalneBexDeals();
        }
    };

    @Override
    protected PageInfo trackPage() {

        return new PageInfo(getString(R.string.string_tracker_ozingconsume), "/DalnebexConsume");
    }

}
