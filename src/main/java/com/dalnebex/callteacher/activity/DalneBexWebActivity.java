/*
 * Loads a URL from the launching Intent into a WebView, either as a GET with the PARAMS map added
 * as an encoded query string or, when METHOD is "post" in any letter case, as a hidden HTML form
 * that submits itself. onCreate reads the extras, builds the custom action bar that holds the
 * title and progress views, and then sets up the WebView and starts the load. The attached clients
 * update those views, report each page start and end to the Tracker, and check each finished URL.
 * When a page at the Alipay callback URL finishes, the activity sets RESULT_OK and closes, which
 * tells the caller the payment completed.
 */
package com.dalnebex.callteacher.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.pay.AlipayConfig;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.thirdcomponent.tracker.Tracker;
import com.dalnebex.callteacher.utils.AlertUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DalneBexWebActivity extends BaseActivity {
	private WebView mWebView;
    private ProgressBar pb;
    private TextView webTitle;
    private TextView pbValue;
	private String url;
	private String method;
	/**
	 * Form or query fields. This may be null when the PARAMS extra is absent, and both get() and
	 * post() allow for that.
	 */
	private Map<String, String> params;
	/**
	 * Set from the FASTPAY extra. It is only read in onPageFinished, to decide whether the cashier
	 * login page is replaced by the credit gateway.
	 */
	private boolean isFastPay = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dalnebex_web);
		mWebView = (WebView) findViewById(R.id.wv_dalnebex);
		url = getIntent().getStringExtra("URL");
		method = getIntent().getStringExtra("METHOD");
		isFastPay = getIntent().getBooleanExtra("FASTPAY", false);
		// The caller must put a HashMap or nothing under PARAMS, because any other Serializable
		// type makes this cast throw.
		params = (HashMap<String, String>) getIntent().getSerializableExtra("PARAMS");
		// The action bar is set up before the WebView, because the clients then write to pb,
		// pbValue and webTitle, which only initActionBar assigns.
		initActionBar();
		initWebView();
	}

	private void initActionBar() {
		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayUseLogoEnabled(true);

		bar.setHomeButtonEnabled(false);

		// A transparent color used as the logo leaves the logo slot empty even though logo display
		// is on.
		bar.setLogo(R.color.transparent);
		
		View view=LayoutInflater.from(this).inflate(R.layout.web_activity_actionbar_view, null);
		webTitle=(TextView) view.findViewById(R.id.tv_web_title);
		pb=(ProgressBar) view.findViewById(R.id.pb_web);
		pbValue=(TextView) view.findViewById(R.id.tv_progress);
		bar.setCustomView(view,new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.WRAP_CONTENT));
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setBlockNetworkImage(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		// The comparison ignores letter case, so the "POST" sent by OrderBulidActivity counts as
		// post. A null or any other value falls back to GET.
		if (!TextUtils.isEmpty(method) && "post".equals(method.toLowerCase())) {
			post();
		} else {
			get();
		}
		mWebView.setWebViewClient(new CustomerWebViewClient());
		mWebView.setWebChromeClient(new CustomerChromeClient());
		mWebView.requestFocus();
	}

	/**
	 * Builds url?k1=v1&k2=v2 with each key and value passed through Uri.encode. For example, {a="x
	 * y"} on url "u" gives "u?a=x%20y". The empty-buffer test chooses between "?" and "&", so the
	 * base url is written once, before the first pair. The pair order follows the map's iteration
	 * order.
	 */
	private void get() {
		if (check()) {
			StringBuffer urlSB = new StringBuffer();
			if (params != null && !params.isEmpty()) {
				Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
				while (iterator.hasNext()) {
					{
						Map.Entry<String, String> entry = iterator.next();
						if (urlSB.length() == 0) {
							urlSB.append(url).append("?");
						} else {
							urlSB.append("&");
						}
						urlSB.append(Uri.encode(entry.getKey())).append("=").append(Uri.encode(entry.getValue()));
					}
				}
			} else {
				urlSB.append(url);
			}
			String encoderUrl = urlSB.toString();
			mWebView.loadUrl(encoderUrl);
		}
	}

	/**
	 * Both load paths do nothing when url is null or empty, so the WebView stays blank.
	 */
	private boolean check() {
		return !TextUtils.isEmpty(url);
	}

	/**
	 * Builds a page with one hidden input per parameter and a script that submits the form as soon
	 * as the page loads, so the WebView sends a real POST to url.
	 */
	private void post() {
		if (check()) {
			StringBuffer sbHtml = new StringBuffer();
			// values are HTML-escaped so they cannot break out of the attributes
			sbHtml.append("<form id=\"ozingsubmit\" name=\"ozingsubmit\" action=\"").append(TextUtils.htmlEncode(url))
					.append("\" method=\"POST\">");
			// Unlike get(), an empty map still produces a form, which is submitted with no fields.
			if (params != null) {
				Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
				while (iterator.hasNext()) {
					{
						Map.Entry<String, String> entry = iterator.next();
						// String.valueOf turns a null key or value into the text "null" instead of
						// throwing.
						sbHtml.append("<input type=\"hidden\" name=\"")
								.append(TextUtils.htmlEncode(String.valueOf(entry.getKey()))).append("\" value=\"")
								.append(TextUtils.htmlEncode(String.valueOf(entry.getValue()))).append("\"/>");
					}
				}
			}
			sbHtml.append("<input type=\"submit\" value=\"submit\" style=\"display:none;\"></form>");
			sbHtml.append("<script>document.forms['ozingsubmit'].submit();</script>");
			mWebView.loadDataWithBaseURL(null, sbHtml.toString(), "text/html", "utf-8",
					null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private class CustomerWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			Log.e("redrict", url);
			return true;

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Each page is reported under "/webview~" followed by its URL, and onPageFinished
			// sends the matching trackPageEnd.
			Tracker.instance(DalneBexWebActivity.this).trackPageStart(new PageInfo(DalneBexWebActivity.this.getString(R.string.string_tracker_webview), "/webview~"+url));
			pbValue.setVisibility(View.VISIBLE);
			pb.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Tracker.instance(DalneBexWebActivity.this).trackPageEnd(new PageInfo(DalneBexWebActivity.this.getString(R.string.string_tracker_webview), "/webview~"+url));
			pbValue.setVisibility(View.GONE);
			pb.setVisibility(View.GONE);
			super.onPageFinished(view, url);
			// These checks run after the progress views are hidden. The credit gateway jump
			// happens only for FASTPAY launches, while the callback check runs for every launch.
			if (url.startsWith("http://wappaygw.alipay.com/cashier/wapcashier_login.htm") && isFastPay) {
				mWebView.loadUrl(AlipayConfig.ALIPAY_GATEWAY_CREDIT + "?channelType=OPTIMIZED_MOTO");
			} else if (url.startsWith(AlipayConfig.call_back_url)) {
                AlertUtils.showToast(DalneBexWebActivity.this, getString(R.string.string_pay_success));
				// OrderBulidActivity waits for RESULT_OK under request code 17 and then closes as
				// well.
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	private class CustomerChromeClient extends WebChromeClient{

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Shows the raw percentage, so 45 becomes "45%".
			pbValue.setText(new StringBuilder().append(newProgress).append("%").toString());
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			webTitle.setText(title);
			super.onReceivedTitle(view, title);
		}
		
	}

	@Override
	protected PageInfo trackPage() {
		// Page info reported for the activity itself, separate from the per-URL entries sent by
		// the WebView client.
		return new PageInfo(getString(R.string.string_tracker_webview), "/webview");
	}
}
