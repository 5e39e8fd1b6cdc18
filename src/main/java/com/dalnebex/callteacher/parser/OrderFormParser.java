/*
 * Reads one order's number, amount, product name, order type and payment method from a flat JSON
 * object, throwing RemoteException on a reported server error.
 */
package com.dalnebex.callteacher.parser;

import com.dalnebex.callteacher.datastructure.OrderForm;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderFormParser extends BaseParser<OrderForm> {

	@Override
	public OrderForm parse(String result) throws RemoteException {
		String error = checkError(result);
		if (error != null) {
			throw new RemoteException(error);
		}
		OrderForm form = new OrderForm();
		try {
			JSONObject object = new JSONObject(result);
			form.setOrderId(object.optString("order_number"));
			// NaN when amount is missing or not numeric.
			form.setOrderPrice(object.optDouble("amount"));
			form.setProductName(object.optString("product_name"));
			form.setOrderType(object.optString("order_type"));
			form.setPayMethod(object.optString("payment_method"));
		} catch (JSONException e) {
			// Invalid JSON leaves an OrderForm with no fields set.
			e.printStackTrace();
		}
		return form;
	}
}
