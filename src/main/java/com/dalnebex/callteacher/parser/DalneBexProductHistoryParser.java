/*
 * Builds a ProductHistory from a paged JSON response, taking paging numbers from the top level and
 * one Transaction for each "productHistory" entry that has display text. A reported server error
 * becomes a RemoteException.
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

public class DalneBexProductHistoryParser extends BaseParser<ProductHistory> {

	@Override
	public ProductHistory parse(String response) throws RemoteException {
		ResponseError error = getError(response);
		if (error.hasError()) {
			throw new RemoteException(error);
		}
		ProductHistory history = new ProductHistory();
		List<Transaction> mList = new ArrayList<Transaction>();
		try {
			JSONObject object = new JSONObject(response);
			// Both paging values default to 0 when missing.
			history.setPageId(object.optInt("firstResult"));
			history.setTotal(object.optInt("totalRecords"));
			// A missing array throws here, so the returned history keeps its paging values but
			// never gets a transaction list.
			JSONArray array = object.getJSONArray("productHistory");
			for (int i = 0; i < array.length(); i++) {
				JSONObject pg = array.getJSONObject(i);
				String isNull = pg.optString("clientDisplay");
				// optString returns an empty string for a missing key, so entries whose
				// clientDisplay is missing or empty are skipped.
				if (TextUtils.isEmpty(isNull)) {
					continue;
				}
				Transaction ts = new Transaction();
				ts.setProductId(pg.optString("productId"));
				ts.setProductDesc(pg.optString("productDesc"));
				ts.setProductType(pg.optString("productType"));
				ts.setTxTime(pg.optString("txTime"));
				ts.setCostMethods(pg.optString("costMethods"));
				ts.setCostQuantityInPackage(pg.optInt("costQuantityInPackage"));
				ts.setCostCardPoint(pg.optInt("costCardPoint"));
				ts.setDesc2(pg.optString("clientDisplay"));
				mList.add(ts);
			}
			history.setTransactions(mList);
			return history;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return history;
	}

}
