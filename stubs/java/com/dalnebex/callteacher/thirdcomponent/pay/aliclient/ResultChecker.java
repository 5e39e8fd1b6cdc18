/*
 * A stand-in for the Alipay client's ResultChecker (billing is not rebuilt). The real class checks
 * Alipay's signature on a payment result. This stand-in holds no Alipay key and so can verify no
 * signature: a result that carries one is reported as failing the check, so no signed result
 * passes; a result without one (the stand-in payer's refusals) is reported as unchecked.
 */
package com.dalnebex.callteacher.thirdcomponent.pay.aliclient;

public class ResultChecker {

	public static final int RESULT_INVALID_PARAM = 0;
	public static final int RESULT_CHECK_SIGN_FAILED = 1;

	private final String mContent;

	public ResultChecker(String content) {
		mContent = content;
	}

	public int checkSign() {
		return mContent != null && mContent.contains("sign=") ? RESULT_CHECK_SIGN_FAILED : RESULT_INVALID_PARAM;
	}
}
