/*
 * Shows a list of card products fetched from the server, lets the user pick one, and opens the
 * order activity for the picked item. onCreate wires up the list, adapter and buy button,
 * allocates a request id and starts the fetch. The fetch callbacks fill the adapter, and onStop
 * cancels the request by that same id. The buy button is disabled while the order activity runs
 * and re-enabled when it returns. A RESULT_OK from the order activity is passed back to this
 * activity's caller before this one finishes.
 */
package com.dalnebex.callteacher.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.callteacher.activity.adapter.DalneBexDealsNewAdapter;
import com.dalnebex.callteacher.datastructure.CardProduct;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.parser.DalneBexCardProductParser;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.utils.IDUtils;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import java.util.List;

/**
 * Description:充值表格
 * 
 */
public class DalneBexCardProductActivity extends BaseActivity implements View.OnClickListener {

    private ListView mListView;
    private DalneBexDealsNewAdapter mAdapter;
    private Button btnBuy;
    private View progressbar;
    /**
     * Request id used both to tag the product fetch and to cancel it in onStop; onCreate replaces
     * the initial 20 with an id from IDUtils before any request is made.
     */
    private int USER_CHARGE_PRODUCT_RPID = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cardproduct);
        mListView = (ListView) findViewById(R.id.lv_card);
        btnBuy = (Button) findViewById(R.id.btn_buy);
        btnBuy.setOnClickListener(this);
        progressbar = findViewById(R.id.ll_progress);
        progressbar.setVisibility(View.GONE);
        mAdapter = new DalneBexDealsNewAdapter(this);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The selection is held by the adapter, and the buy handler later reads it through
                // getSelectItem.
                mAdapter.select(position);
            }
        });
        // Must run before loadDalneBexDeals, since that method copies this id into the request.
        USER_CHARGE_PRODUCT_RPID = IDUtils.getInstance().allocateID();
        initTitle("充值", true, false, "");
        loadDalneBexDeals();
    }

    private void initActionBar() {

        ActionBar bar = getActionBar();
        bar.setTitle(getString(R.string.string_cash_charge));
    }

    @Override
    protected void onStop() {

        try {
            // Cancelling by id drops the pending product fetch when the activity stops; any
            // exception here is only printed, so super.onStop still runs.
            NetCenter.getInstance().cancel(USER_CHARGE_PRODUCT_RPID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    /**
    * 加载充值卡列表
    */
    private void loadDalneBexDeals() {

        RequestParameter rq = RequestParameter.build("http://shop.example/dalnebex/card/products");
        rq.put("username", PreferencesUtil.getUserName(this));
        rq.put("source", "android");
        rq.setId(USER_CHARGE_PRODUCT_RPID);
        NetCenter.getInstance().get(rq, new CompressAsyncHttpResponseHandler<List<CardProduct>>(this) {
            @Override
            protected List<CardProduct> cOnParser(String result) throws Exception {

                return new DalneBexCardProductParser().parse(result);
            }

            @Override
            protected void cOnFinished(RequestParameter request, List<CardProduct> o) {

                try {
                    // Replaces the adapter contents with the parsed product list;
                    // notifyDataSetChanged makes the ListView redraw its rows.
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

                try {
                    baseHandler.sendEmptyMessage(145);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_buy:
                // Null when no row has been tapped, in which case the user gets a toast instead of
                // an order screen.
                CardProduct cp = mAdapter.getSelectItem();
                if (cp == null) {
                    AlertUtils.showToast(this, getString(R.string.string_choice_one));
                } else {
                    // Disabled so repeated taps cannot open a second order screen;
                    // onActivityResult turns it back on for request code 17.
                    btnBuy.setEnabled(false);
                    Intent i = new Intent();
                    i.setClass(this, OrderBulidActivity.class);
                    i.putExtra("ID", cp.getId());
                    startActivityForResult(i, 17);
                }

                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The button is re-enabled for any result from the order screen, for example after a back
        // press; only RESULT_OK also reports success upward and closes this list.
        if (requestCode == 17) {
            btnBuy.setEnabled(true);
        }
        if (requestCode == 17
                && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected PageInfo trackPage() {

        return new PageInfo(getString(R.string.string_tracker_cardproductlist), "/DalnebexCardProductList");
    }

}
