package com.dalnebex.callteacher.parser;

import com.dalnebex.callteacher.datastructure.Package;
import com.dalnebex.callteacher.datastructure.Product;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DalneBexPackageParser extends BaseParser<List<Package>> {

	@Override
	public List<Package> parse(String response) throws RemoteException {
		ResponseError error = getError(response);
		if (error.hasError()) {
			throw new RemoteException(error);
		}

		List<Package> mList = new ArrayList<Package>();
		try {
			JSONObject json = new JSONObject(response);
			// This array is required, unlike in the consume parser. A missing "userDalnebexPackages"
			// throws, and the result is an empty list.
			JSONArray array = json.getJSONArray("userDalnebexPackages");
			for (int i = 0; i < array.length(); i++) {
				JSONObject pg = array.getJSONObject(i);
				Package opg = new Package();
				// The id comes from "id" here, not from "packageId" as in the consume list.
				opg.setId(pg.optString("id"));
				opg.setName(pg.optString("packageName"));
				opg.setDescription(pg.optString("packageDesc"));
				opg.setPrice(pg.optInt("packagePrice"));
				opg.setBuyDate(pg.optString("dateAdded"));
				opg.setEndDate(pg.optString("packageExpirationDate"));
				// A missing "valid" flag reads as false.
				opg.setCanUse(pg.optBoolean("valid"));
				// A package without "userDalnebexPackageDetail" ends the whole parse, and only the
				// packages before it are returned.
				JSONArray pgdArray = pg.getJSONArray("userDalnebexPackageDetail");
				List<Product> products = new ArrayList<Product>();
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
				opg.setPackageDetail(products);
				mList.add(opg);
			}
			return mList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mList;
	}
}
