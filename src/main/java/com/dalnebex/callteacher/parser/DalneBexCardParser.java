/*
 * Maps each element of the cards array in a JSON reply to a DalneBexCard once checkError passes.
 * Missing fields fall back to the opt defaults of false, 0 or an empty string. The list holds the
 * cards in the order of the array.
 */
package com.dalnebex.callteacher.parser;

import com.dalnebex.callteacher.datastructure.DalneBexCard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DalneBexCardParser extends BaseParser<List<DalneBexCard>> {

	@Override
	public List<DalneBexCard> parse(String response) throws RemoteException {
		String err = checkError(response);
		if (err != null) {
			throw new RemoteException(err);
		}
		List<DalneBexCard> mList = new ArrayList<DalneBexCard>();
		try {
			JSONObject collj = new JSONObject(response);
			JSONArray array = collj.getJSONArray("cards");
			for (int i = 0; i < array.length(); i++) {
				JSONObject card = array.getJSONObject(i);
				DalneBexCard oCard = new DalneBexCard();
				oCard.setActive(card.optBoolean("active"));
				oCard.setBalance(card.optInt("cardBalance"));
				oCard.setCardActivationDate(card.optString("cardActivationDate"));
				oCard.setCardExpirationDate(card.optString("cardExpirationDate"));
				oCard.setId(card.optString("cardId"));
				oCard.setLockedBalance(card.optInt("lockedBalance"));
				oCard.setParBalance(card.optInt("cardParValue"));
				oCard.setType(card.optString("cardType"));
				// Runs once the setters above have filled the card, before the card is added to
				// the list.
				oCard.buildStatus();
				mList.add(oCard);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mList;
	}

}
