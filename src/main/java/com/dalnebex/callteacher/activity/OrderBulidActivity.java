/*
 * Builds an order for the product ID in the launching Intent and lets the user pay for it in one
 * of three ways. onCreate allocates request IDs and calls initView, which styles the radio buttons
 * and posts the order request; the reply fills orderForm and the price views. Submit needs a
 * loaded orderForm. The client option asks the server for a signed string and passes it to
 * AliPay.clientPay. The web and credit options open DalneBexWebActivity with a POST form of the
 * order fields, and the credit option also sets FASTPAY. A RESULT_OK from that web screen is
 * passed on to this activity's caller before it finishes.
 */
package com.dalnebex.callteacher.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.callteacher.datastructure.OrderForm;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.parser.OrderFormParser;
import com.dalnebex.callteacher.parser.SignParser;
import com.dalnebex.callteacher.thirdcomponent.pay.AliPay;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.utils.IDUtils;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderBulidActivity extends BaseActivity implements View.OnClickListener {
    private String productId;
    private RadioButton aliClientPay;
    private RadioButton aliWebPay;
    private RadioButton aliCreditPay;
    private TextView price;
    private TextView total;
    private TextView orderName;
    /**
     * Stays null until the order request succeeds, and is set back to null if filling the views
     * throws. onClick refuses to start a payment while it is null.
     */
    private OrderForm orderForm;
    private Button submit;
    private RadioGroup payMethod;
    /**
     * Overwritten in onCreate with IDs from IDUtils. Each ID tags one kind of request so that
     * NetCenter can cancel it by ID.
     */
    private int ORDER_BUILD_RPID = 17;
    private int SIGN_BUILD_RPID = 18;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_bulid);
        productId = getIntent().getStringExtra("ID");
        // Without a product ID, the activity shows a toast and finishes before any view lookup or
        // request.
        if (TextUtils.isEmpty(productId)) {
            AlertUtils.showToast(this, getString(R.string.string_empty_productid));
            finish();
        } else {
            // New IDs are taken before initView because loadOrder, and later buidSign, tag their
            // requests with these fields.
            ORDER_BUILD_RPID = IDUtils.getInstance().allocateID();
            SIGN_BUILD_RPID = IDUtils.getInstance().allocateID();
            initView();
        }
    }

    @Override
    protected void onStop() {
        try {
            // Only the order request is cancelled here. The try/catch makes sure a failure inside
            // cancel does not stop super.onStop() from running.
            NetCenter.getInstance().cancel(ORDER_BUILD_RPID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    private void initView() {
        aliClientPay = (RadioButton) findViewById(R.id.rb_client_pay);
        aliWebPay = (RadioButton) findViewById(R.id.rb_web_pay);
        aliCreditPay = (RadioButton) findViewById(R.id.rb_credit_pay);
        price = (TextView) findViewById(R.id.tv_price);
        total = (TextView) findViewById(R.id.tv_total);
        orderName = (TextView) findViewById(R.id.tv_product_title);
        payMethod = (RadioGroup) findViewById(R.id.rg_paymethod);
        submit = (Button) findViewById(R.id.btn_submit);
        submit.setOnClickListener(this);
        getActionBar().setTitle(R.string.string_cardpay);
        // bulidTitle needs the radio buttons found above, and loadOrder writes to orderName, price
        // and total, so both calls come after the lookups.
        bulidTitle();
        loadOrder(productId);
    }

    private void loadOrder(String id) {
        orderName.setText(getString(R.string.string_order_form_building));
        setProgressBarIndeterminateVisibility(true);
        setProgressBarVisibility(true);
        // The request carries the stored user name, the product ID, a fixed "alipay" method and
        // "android" as source. It is tagged with ORDER_BUILD_RPID so onStop can cancel it.
        RequestParameter rq = RequestParameter.build("http://shop.example/card/payment/gateway/mobile");
        rq.put("username", PreferencesUtil.getUserName(this));
        rq.put("productID", id);
        rq.put("payment_method", "alipay");
        rq.put("source", "android");
        rq.setId(ORDER_BUILD_RPID);
        NetCenter.getInstance().post(rq, new CompressAsyncHttpResponseHandler<OrderForm>(this) {

            @Override
            protected OrderForm cOnParser(String content) throws Exception {
                // The parser's result is cast to OrderForm, and that object is what cOnFinished
                // receives.
                return (OrderForm) new OrderFormParser().parse(content);
            }

            @Override
            protected void cOnFinished(RequestParameter request, OrderForm response) {
                // If response is null or a view update throws, orderForm is cleared so onClick
                // will not pay with an order that was only partly shown.
                try {
                    orderForm = response;
                    orderName.setText(response.getProductName());
                    price.setText("￥" + response.getOrderPrice());
                    total.setText("￥" + response.getOrderPrice());
                } catch (Exception e) {
                    orderForm = null;
                    e.printStackTrace();
                }
            }

            @Override
            protected void cOnFailed(RequestParameter request, Exception error) {
                try {
                    orderName.setText(getString(R.string.string_order_form_build_failed));
                    // The toast adds the error message in brackets, for example "<failed
                    // text>[timeout]". The screen then closes, since nothing can be paid without
                    // an order.
                    AlertUtils.showToast(OrderBulidActivity.this, new StringBuilder(getString(R.string.string_order_form_build_failed))
                            .append("[").append(error.getMessage()).append("]").toString());
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void cOnCompleted(RequestParameter request) {
                try {
                    // Only the indeterminate spinner is hidden here. The
                    // setProgressBarVisibility(true) call from loadOrder is left as it is.
                    setProgressBarIndeterminateVisibility(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Gives each of the three payment radio buttons two lines: its name, then a gray description
     * at 80% size. The spans cover only 0 to str.length() of the description string, so the name
     * keeps the default style.
     */
    private void bulidTitle() {
        SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.string_aliclientpay));
        ssb.append("\n");
        String str = getString(R.string.string_aliclientpay_extra);
        SpannableString ss = new SpannableString(str);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.Gray)), 0, str.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.8f), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(ss);
        aliClientPay.setText(ssb);

        ssb = new SpannableStringBuilder(getString(R.string.string_aliwebpay));
        ssb.append("\n");
        str = getString(R.string.string_aliwebpay_extra);
        ss = new SpannableString(str);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.Gray)), 0, str.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.8f), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(ss);
        aliWebPay.setText(ssb);

        ssb = new SpannableStringBuilder(getString(R.string.string_alicreditpay));
        ssb.append("\n");
        str = getString(R.string.string_alicreditpay_extra);
        ss = new SpannableString(str);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.Gray)), 0, str.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.8f), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(ss);
        aliCreditPay.setText(ssb);
    }

    @Override
    protected void onResume() {
        // Turns submit back on each time the screen comes back, for example after leaving the web
        // payment screen without paying, since onClick disabled it.
        submit.setEnabled(true);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_submit:
            if (orderForm == null) {
                AlertUtils.showToast(this, getString(R.string.string_order_form_build_failed));
                return;
            }
            // The button is disabled before any payment path starts, so a second tap cannot start
            // a second payment. buidSign turns it back on when its request completes, and onResume
            // does so after the web screen.
            submit.setEnabled(false);
            Intent intent = null;
            Map<String, String> params = null;
            // With no radio button checked, getCheckedRadioButtonId returns -1, no case matches
            // and no payment is started.
            switch (payMethod.getCheckedRadioButtonId()) {
            case R.id.rb_client_pay:
                buidSign();
                break;
            case R.id.rb_web_pay:
                // The web form carries the same five order fields that buidSign posts. They reach
                // DalneBexWebActivity through the PARAMS extra as a HashMap, which that activity
                // casts back.
                params = new HashMap<String, String>();
                params.put("product_name", orderForm.getProductName());
                params.put("order_type", orderForm.getOrderType());
                params.put("order_number", orderForm.getOrderId());
                params.put("amount", new StringBuilder().append(orderForm.getOrderPrice()).toString());
                params.put("payment_method", orderForm.getPayMethod());
                intent = new Intent();
                intent.setClass(this, DalneBexWebActivity.class);
                intent.putExtra("URL", "http://shop.example/payment/mobile");
                intent.putExtra("METHOD", "POST");
                intent.putExtra("PARAMS", (Serializable) params);
                // Request code 17 is matched in onActivityResult, where RESULT_OK from the web
                // screen is passed on to this activity's caller.
                startActivityForResult(intent, 17);
                break;
            case R.id.rb_credit_pay:
                params = new HashMap<String, String>();
                params.put("product_name", orderForm.getProductName());
                params.put("order_type", orderForm.getOrderType());
                params.put("order_number", orderForm.getOrderId());
                params.put("amount", new StringBuilder().append(orderForm.getOrderPrice()).toString());
                params.put("payment_method", orderForm.getPayMethod());
                intent = new Intent();
                intent.setClass(this, DalneBexWebActivity.class);
                intent.putExtra("URL", "http://shop.example/payment/mobile");
                intent.putExtra("METHOD", "POST");
                intent.putExtra("PARAMS", (Serializable) params);
                // This branch differs from the web branch only by this flag, which makes the web
                // screen jump from the cashier login page to the credit gateway.
                intent.putExtra("FASTPAY", true);
                startActivityForResult(intent, 17);
                break;
            }
            break;
        }
    }

    /**
     * Posts the order fields to get a signed string from the server, then hands the order and the
     * signature to AliPay.clientPay. onActivityResult calls it again once the client package is
     * found.
     */
    private void buidSign() {
        RequestParameter rq = RequestParameter.build("http://shop.example/payment/mobile/express");
        rq.put("product_name", orderForm.getProductName());
        rq.put("order_type", orderForm.getOrderType());
        rq.put("order_number", orderForm.getOrderId());
        rq.put("amount", new StringBuilder().append(orderForm.getOrderPrice()).toString());
        rq.put("payment_method", orderForm.getPayMethod());
        rq.setId(SIGN_BUILD_RPID);
        NetCenter.getInstance().post(rq, new CompressAsyncHttpResponseHandler<String>(this) {

            @Override
            protected String cOnParser(String content) throws Exception {
                // SignParser's result is cast to String and passed unchanged to AliPay.clientPay
                // as the signature.
                return (String) new SignParser().parse(content);
            }

            @Override
            protected void cOnFinished(RequestParameter request, String response) {
                try {
                    AliPay.clientPay(OrderBulidActivity.this, orderForm, response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void cOnCompleted(RequestParameter request) {
                submit.setEnabled(true);
            }

            @Override
            protected void cOnFailed(RequestParameter request, Exception error) {
                try {
                    AlertUtils.showToast(OrderBulidActivity.this, getString(R.string.string_build_sign_failed));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 17: web payment finished, 153: returned from installing the Alipay client
        if (requestCode == 17) {
            // Any other result code under 17 does nothing, so the user stays on the order screen
            // and can pick another method.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
        if (requestCode == 153) {
            // buidSign is retried only if the client package now appears among the installed
            // packages; otherwise nothing happens.
            if (checkInstall()) {
                buidSign();
            }
        }
    }

    /**
     * Scans every installed package for the client's package name, ignoring letter case, and stops
     * at the first match. It returns false when none matches.
     */
    private boolean checkInstall() {
        boolean isExsit = false;
        PackageManager manager = getPackageManager();
        List<PackageInfo> pkgList = manager.getInstalledPackages(0);
        for (int i = 0; i < pkgList.size(); i++) {
            PackageInfo pI = pkgList.get(i);
            if (pI.packageName.equalsIgnoreCase("com.alipay.android.app")) {
                isExsit = true;
                break;
            }
        }
        return isExsit;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected PageInfo trackPage() {
        // Reported as the order-building page whenever the tracking in the base activity asks for
        // this screen's info.
        return new PageInfo(getString(R.string.string_tracker_cardpay), "/buildOrder");
    }
}
