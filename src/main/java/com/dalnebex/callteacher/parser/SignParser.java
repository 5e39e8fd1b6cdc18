/*
 * Returns the "info" value of a JSON response as text, converting numbers or objects with
 * toString, or an empty string when the JSON cannot be parsed.
 */
package com.dalnebex.callteacher.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class SignParser extends BaseParser<String> {

	@Override
	public String parse(String result) throws RemoteException {
		String error = checkError(result);
		if (error != null) {
			throw new RemoteException(error);
		}
		String sign = "";
		try {
			JSONObject obj = new JSONObject(result);
			sign = obj.opt("info").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sign;
	}
}
