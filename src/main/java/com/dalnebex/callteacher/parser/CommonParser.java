/*
 * Returns the numeric status of a JSON reply once checkError passes, so the result is 0 or 100 for
 * a status reply, and 0 when status is missing or the text is not JSON.
 */
package com.dalnebex.callteacher.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonParser extends BaseParser<Integer> {

	@Override
	public Integer parse(String response) throws RemoteException {
		String err = checkError(response);
		if (err != null) {
			throw new RemoteException(err);
		}
		int status = 0;
		try {
			JSONObject json = new JSONObject(response);
			status = json.optInt("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return status;
	}

}
