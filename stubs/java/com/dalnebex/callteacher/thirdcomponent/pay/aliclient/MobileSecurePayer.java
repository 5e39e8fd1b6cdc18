/*
 * A stand-in for the Alipay client's MobileSecurePayer (billing is not rebuilt). The real class
 * hands the order to the Alipay app's secure-pay service, which later answers the caller's
 * handler. This stand-in refuses every payment: it answers the handler at once with a failed
 * payment, in the form the Alipay app uses ("resultStatus={...};memo={...};result={...}").
 */
package com.dalnebex.callteacher.thirdcomponent.pay.aliclient;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public class MobileSecurePayer {

	/** Alipay's result status for a payment that failed. */
	static final String STATUS_FAILED = "4000";

	public boolean pay(String orderInfo, Handler callback, int what, Activity activity) {
		Log.i("MobileSecurePayer", "stand-in: payment refused for " + orderInfo);
		String result = "resultStatus={" + STATUS_FAILED + "};memo={支付服务不可用};result={}";
		callback.sendMessage(callback.obtainMessage(what, result));
		return true;
	}
}
