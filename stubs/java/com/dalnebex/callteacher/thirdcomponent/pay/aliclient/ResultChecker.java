/*
 * Stand-in of the Alipay client's result checker (billing; Alipay's verification is not available
 * here): no result can be verified, so checkSign always reports a failed signature (1).
 */
package com.dalnebex.callteacher.thirdcomponent.pay.aliclient;

public class ResultChecker {

	private static final int RESULT_CHECK_SIGN_FAILED = 1;

	private final String content;

	public ResultChecker(String content) {
		this.content = content;
	}

	public int checkSign() {
		BaseHelper.log("ResultChecker", "not verified: " + content);
		return RESULT_CHECK_SIGN_FAILED;
	}
}
