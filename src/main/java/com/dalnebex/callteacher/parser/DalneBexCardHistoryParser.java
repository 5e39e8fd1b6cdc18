/*
 * Converts the cardHistory array of a JSON reply into a ProductHistory of Transactions once
 * getError reports no error. Only entries with non-empty clientDisplay text become Transactions.
 * Each keeps its description, product type, time, point cost and that display text.
 */
package com.dalnebex.callteacher.parser;

import android.text.TextUtils;

import com.dalnebex.callteacher.datastructure.ProductHistory;
import com.dalnebex.callteacher.datastructure.Transaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DalneBexCardHistoryParser extends BaseParser<ProductHistory> {

	@Override
	public ProductHistory parse(String response) throws RemoteException {
		ResponseError err = getError(response);
		if (err.hasError()) {
			throw new RemoteException(err);
		}
		ProductHistory ph= new ProductHistory();
		
		List<Transaction> mList = new ArrayList<Transaction>();
		try {
			JSONObject collj = new JSONObject(response);
			JSONArray array = collj.getJSONArray("cardHistory");
			for (int i = 0; i < array.length(); i++) {
				JSONObject pg = array.getJSONObject(i);
				
				String isNull = pg.optString("clientDisplay");
				// Entries whose clientDisplay is absent or empty are skipped entirely.
				if(!TextUtils.isEmpty(isNull)){
					Transaction ts = new Transaction();
					ts.setProductDesc(pg.optString("describe"));
					ts.setProductType(pg.optString("productType"));
					ts.setTxTime(pg.optString("txTime"));
					// costPoint defaults to 0 when missing.
					ts.setCostCardPoint(pg.optInt("costPoint"));
					ts.setDesc2(pg.optString("clientDisplay"));
					mList.add(ts);
				}								
			}
			// The list is set only after the whole loop. If the JSON fails, the ProductHistory is
			// returned with no transaction list set.
			ph.setTransactions(mList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ph;
	}

}
