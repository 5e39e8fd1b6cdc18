/*
 * Holds one fixed HTTPS server address for this package.
 */
package com.dalnebex.callteacher.thirdcomponent.pay.aliclient;

public class Constant {
    // alsp 使用的 server
    public static final String server_url = "https://msp.alipay.com/x.htm";

}
