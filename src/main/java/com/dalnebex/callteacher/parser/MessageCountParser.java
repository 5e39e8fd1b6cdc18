/*
 * Returns the totals field of a JSON reply as a message count once checkError passes. The count is
 * 0 when the field is missing or the text is not JSON.
 */
package com.dalnebex.callteacher.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageCountParser extends BaseParser<Integer> {

	@Override
	public Integer parse(String response) throws RemoteException {
		String err = checkError(response);
		if (err != null) {
			throw new RemoteException(err);
		}
		
		int i = 0;
		try {
			JSONObject json = new JSONObject(response);
			i = json.optInt("totals");
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return i;
	}

}
