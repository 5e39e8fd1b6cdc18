/*
 * Starts an Alipay payment from an Activity and reports the result. pay either sends a signed
 * order string from the caller or builds one from an OrderForm, signs it and appends the signature
 * fields. It hands the string to MobileSecurePayer together with mHandler and RQF_PAY. When that
 * call returns true, a progress dialog stays up until mHandler gets the RQF_PAY message. The
 * handler then closes the dialog, reads resultStatus and checks the signature. On status "9000" it
 * finishes the activity with result -1.
 */
package com.dalnebex.callteacher.thirdcomponent.pay.aliclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalnebex.callteacher.datastructure.OrderForm;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.pay.AlipayConfig;

import java.net.URLEncoder;

public class AliClient {

	private final String TAG = "AliClient log ==>";
	private Handler mHandler = null;
	private ProgressDialog mProgress = null;
	private Activity mActivity = null;

	public AliClient(Activity context) {
		mActivity = context;
		// A Handler built without a Looper binds to the constructing thread's Looper, so the
		// constructor must run on a thread that has one, such as the UI thread.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					String ret = (String) msg.obj;
					Log.e(TAG, ret);
					switch (msg.what) {
					case AlixId.RQF_PAY: {
						closeProgress();

						BaseHelper.log(TAG, ret);
						try {
							// 处理交易结果
							// 获取 resultStatus
							String resultStatus = "resultStatus={";
							// For "resultStatus={9000};memo={...}", the start is 0 + 14 and the
							// end is 18, so the substring is "9000". If either marker is missing,
							// substring throws and the catch below shows the raw text.
							int imemoStart = ret.indexOf("resultStatus=");
							imemoStart += resultStatus.length();
							int imemoEnd = ret.indexOf("};memo=");
							resultStatus = ret.substring(imemoStart, imemoEnd);

							// 根据交易状态码判断交易是否成功。
							ResultChecker resultChecker = new ResultChecker(ret);
							int retVal = resultChecker.checkSign();

							// 1 表示验签失败
							if (retVal == 1) {
								BaseHelper.showDialog(mActivity, "提示", mActivity.getResources().getString(R.string.check_sign_failed), android.R.drawable.ic_dialog_alert);
							} else if (resultStatus.equals("9000")) {
								BaseHelper.showDialog(mActivity, "提示", "支付成功。交易状态码：" + resultStatus + "", R.drawable.infoicon);
								
								// Uses -1, which is Activity.RESULT_OK. It is set before finish so
								// the calling activity receives it.
								mActivity.setResult(-1);
								mActivity.finish();
								
								
							} else {

								// 其它状态码统一显示为：交易失败
								BaseHelper.showDialog(mActivity, "提示", "支付失败。交易状态码:" + resultStatus, R.drawable.infoicon);
							}

						} catch (Exception e) {
							e.printStackTrace();
							BaseHelper.showDialog(mActivity, "提示", ret, R.drawable.infoicon);
						}
					}
						break;
					default:
						break;
					}

					super.handleMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

	}

	/**
	 * Clears mProgress after dismissing it, so repeat calls do nothing; any exception is
	 * swallowed.
	 */
	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds key="value" pairs joined by "&". The seller field also takes AlipayConfig.partner.
	 * This string is the exact text that gets signed.
	 */
	String getOrderInfo(OrderForm form) {
		String strOrderInfo = "partner=" + "\"" + AlipayConfig.partner + "\"";
		strOrderInfo += "&";
		strOrderInfo += "seller=" + "\"" + AlipayConfig.partner + "\"";
		strOrderInfo += "&";
		strOrderInfo += "out_trade_no=" + "\"" + form.getOrderId() + "\"";
		strOrderInfo += "&";
		strOrderInfo += "subject=" + "\"" + form.getProductName() + "\"";
		strOrderInfo += "&";
		strOrderInfo += "body=" + "\"" + "好记星爱答疑充值." + "\"";
		strOrderInfo += "&";
		strOrderInfo += "total_fee=" + "\"" + form.getOrderPrice() + "\"";
		strOrderInfo += "&";
		strOrderInfo += "notify_url=" + "\"" + AlipayConfig.notify_url + "\"";
		return strOrderInfo;
	}

	String getSignType() {
		return "sign_type=" + "\"" + "RSA" + "\"";
	}

	String sign(String signType, String content) {
		return Rsa.sign(content, "");
	}

	public void pay(OrderForm form, String sign) {

		try {
			String orderInfo = "";

			// An empty or null sign means "build and sign here"; otherwise the caller's string is
			// sent unchanged.
			if (TextUtils.isEmpty(sign)) {
				orderInfo = getOrderInfo(form);

				String signType = getSignType();
				String strsign = sign(signType, orderInfo);
				Log.v("sign:", strsign);

				strsign = URLEncoder.encode(strsign, "UTF-8");
				/**
				 * 仅需对sign 做URL编码
				 */
				strsign = "\"" + strsign + "\"";
				// sign and sign_type are appended after signing, so they are not part of the
				// signed content.
				orderInfo += "&sign=" + strsign + "&" + getSignType();

				sign = orderInfo;
			}
			
			Log.v("orderInfo:", sign);
			MobileSecurePayer msp = new MobileSecurePayer();
			boolean bRet = msp.pay(sign, mHandler, AlixId.RQF_PAY, mActivity);

			if (bRet) {
				// show the progress bar to indicate that we have started
				// paying.
				closeProgress();
				mProgress = BaseHelper.showProgress(mActivity, null, "正在支付", false, true, null);
			}
		} catch (Exception e) {
			// Any failure, including the URL encoding step, shows only a toast, and no dialog is
			// shown.
			Toast.makeText(mActivity, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
		}
	}

}
