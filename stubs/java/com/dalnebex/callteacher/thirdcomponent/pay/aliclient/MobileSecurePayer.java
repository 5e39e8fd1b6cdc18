/*
 * Stand-in of the Alipay client's secure-pay bridge (billing; the Alipay app and its service are
 * not available here): no payment can be started, so pay always answers false and nothing is
 * ever paid.
 */
package com.dalnebex.callteacher.thirdcomponent.pay.aliclient;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {

	public boolean pay(String orderInfo, Handler callback, int what, Activity activity) {
		BaseHelper.log("MobileSecurePayer", "no Alipay client, order not paid: " + orderInfo);
		return false;
	}
}
