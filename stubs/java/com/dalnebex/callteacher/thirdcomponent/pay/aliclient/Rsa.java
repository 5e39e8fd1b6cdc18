/*
 * Stand-in of the Alipay client demo's RSA helper: signs the order text with SHA1withRSA and a
 * base64 PKCS#8 private key, and answers null when the key cannot be used.
 */
package com.dalnebex.callteacher.thirdcomponent.pay.aliclient;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class Rsa {

	public static String sign(String content, String privateKey) {
		try {
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			BaseHelper.log("Rsa", "cannot sign: " + e);
			return null;
		}
	}
}
