/*
 * Reads a list of packages from a JSON response, each with its nested list of products, after
 * checking the response for a server error. Both levels are optional. JSON failures are caught, so
 * the caller gets whatever packages were fully built before the failure.
 */
package com.dalnebex.callteacher.parser;

import com.dalnebex.callteacher.datastructure.Package;
import com.dalnebex.callteacher.datastructure.Product;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DalneBexConsumePackageParser extends BaseParser<List<Package>> {

	@Override
	public List<Package> parse(String response) throws RemoteException {
		// Unlike the checkError calls in other parsers, this yields a ResponseError object whose
		// hasError decides whether parsing stops.
		ResponseError error = getError(response);
		if (error.hasError()) {
			throw new RemoteException(error);
		}

		List<Package> mList = new ArrayList<Package>();
		try {
			JSONObject json = new JSONObject(response);
			// Both arrays are optional here. A missing "dalnebexPackages" or "packageDetails" gives
			// an empty list, not an exception.
			JSONArray array = json.optJSONArray("dalnebexPackages");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					// An element that is not an object throws, and the catch then returns the
					// packages completed before it.
					JSONObject pg = array.getJSONObject(i);
					Package opg = new Package();
					opg.setId(pg.optString("packageId"));
					opg.setName(pg.optString("packageName"));
					opg.setDescription(pg.optString("packageDesc"));
					// optInt gives 0 when the price is missing or not a number.
					opg.setPrice(pg.optInt("packagePrice"));
					opg.setPackageGradeNames(pg.optString("packageGradeNames"));
					JSONArray pgdArray = pg.optJSONArray("packageDetails");
					// Created before the null check so every package gets a product list, which is
					// empty when "packageDetails" is absent.
					List<Product> products = new ArrayList<Product>();
					if (pgdArray != null) {
						for (int j = 0; j < pgdArray.length(); j++) {
							JSONObject product = pgdArray.getJSONObject(j);
							Product pd = new Product();
							// 产品ID
							pd.setId(product.optString("productId"));
							// 产品名称
							pd.setName(product.optString("productName"));
							// 产品分类
							pd.setType(product.optString("productType"));
							// 产品简介
							pd.setDescription(product.optString("productDesc"));
							// 单位
							pd.setUnit(product.optString("unit"));
							// 单价
							pd.setUnitPrice(product.optInt("unitPrice"));
							// 数量
							pd.setQuantity(product.optInt("quantity"));
							// 已使用数量
							pd.setUsedQ(product.optInt("usedQuantity"));
							// 锁定数量
							pd.setLockQ(product.optInt("lockedQuantity"));
							// 可用数量
							pd.setAvailableQ(product.optInt("availableQuantity"));
							products.add(pd);
						}
					}
					opg.setPackageDetail(products);
					mList.add(opg);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mList;
	}
}
