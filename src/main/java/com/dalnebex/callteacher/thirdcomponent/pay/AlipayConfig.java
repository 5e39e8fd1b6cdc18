/*
 * Holds the Alipay settings as public static fields that are not final, so any code can replace
 * them at run time. They cover account identity, keys, charset, signature type, gateway and
 * callback addresses. AliClient reads partner and notify_url from here when it builds an order
 * string, so those values must be set before a payment starts.
 */
package com.dalnebex.callteacher.thirdcomponent.pay;

public class AlipayConfig {

	// 消费者在淘宝成功申请的身份标识
	public static String partner = "";
	// 消费者在淘宝的身份…认证码
	public static String key = "";

	// 商户的私钥
	public static String private_key = "";

	// 支付宝的公钥
	public static String ali_public_key = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCNVorx+t2KRN6eznlyEBKxzVl7Np7C4sVoYhyLGamvA22A6l+FNCSsQzADv4Zhus1xdOnKDVlGukYuIhfHoyUkwInK2gZI/GTwB/FmR2xxvqh8s6AjT9ucRwa/L36MrT7vmMltt47HatPCKvwdRoYxGTXCvvCzhlC7Q2iPBGulKQIDAQAB";

	// 客户的日志保存目录
	public static String log_path = "D:\\";

	// 字符编码格式
	public static String input_charset = "utf-8";

	// 签名类型
	public static String sign_type = "MD5";

	// 卡支付地址.
	public static String ALIPAY_GATEWAY_NEW = "http://wappaygw.alipay.com/service/rest.htm";
	// 信用卡支付地址
	public static String ALIPAY_GATEWAY_CREDIT = "http://wappaygw.alipay.com/cashier/cashier_gateway_pay.htm";

	public static String format = "xml";

	public static String v = "2.0";

	// 签约支付宝账号或卖家支付宝帐户
	public static String seller_email = "";

	// 卡支付 立即返回
	public static String call_back_url = "http://payments.example/app/card/payment/status/return";
	// 卡支付 异步通知
	public static String notify_url = "";
}
