/*
 * Reads the points object of a JSON reply into a Balance once checkError passes. Each balance
 * field defaults to 0 when absent. If the text is not JSON or has no points object, the exception
 * is printed and a Balance with unset fields is returned.
 */
package com.dalnebex.callteacher.parser;

import com.dalnebex.callteacher.datastructure.Balance;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceParser extends BaseParser<Balance> {

	@Override
	public Balance parse(String response) throws RemoteException {
		String err = checkError(response);
		if (err != null) {
			throw new RemoteException(err);
		}

		Balance b = new Balance();

		try {
			JSONObject json = new JSONObject(response);
			JSONObject points = json.getJSONObject("points");
			b.setCard(points.optInt("validBalance"));
			b.setLocked(points.optInt("lockedBalance"));
			b.setTotal(points.optInt("totalBalance"));
			b.setDeadline(points.optInt("deadlineBalance"));
			b.setValid4gift(points.optInt("validBalanceFromGift"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return b;
	}

}
