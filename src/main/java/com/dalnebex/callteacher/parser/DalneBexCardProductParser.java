/*
 * Maps a JSON response with a "records" array into a list of CardProduct objects, one per array
 * element, after a server error check that turns any reported error into a RemoteException.
 */
package com.dalnebex.callteacher.parser;

import com.dalnebex.callteacher.datastructure.CardProduct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DalneBexCardProductParser extends BaseParser<List<CardProduct>> {

	@Override
	public List<CardProduct> parse(String response) throws RemoteException {
		String error = checkError(response);
		if (error != null) {
			throw new RemoteException(error);
		}
		List<CardProduct> mList = new ArrayList<CardProduct>();
		try {
			JSONObject object = new JSONObject(response);
			// Throws when "records" is absent, and the catch below turns that into an empty list.
			JSONArray array = object.getJSONArray("records");
			for (int i = 0; i < array.length(); i++) {
				JSONObject card = array.getJSONObject(i);
				CardProduct cardProduct = new CardProduct();
				cardProduct.setId(card.optString("id"));
				cardProduct.setDescription(card.optString("description"));
				cardProduct.setName(card.optString("name"));
				// optDouble yields NaN for a missing or non-numeric price; sPrice becomes the pay
				// price, dPrice the sale price and pPrice the currency value.
				cardProduct.setPayPrice(card.optDouble("sPrice"));
				cardProduct.setSalePrice(card.optDouble("dPrice"));
				cardProduct.setZingCurrency(card.optDouble("pPrice"));
				mList.add(cardProduct);
			}
			return mList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mList;
	}
}
