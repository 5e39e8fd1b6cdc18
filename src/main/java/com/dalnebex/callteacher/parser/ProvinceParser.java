/*
 * Turns the "provinces" JSON array into AreaBean entries for the area picker. Each entry gets a
 * fixed level and uses the same region name as both its name and its full name. A reported server
 * error throws RemoteException instead.
 */
package com.dalnebex.callteacher.parser;

import com.dalnebex.callteacher.widget.areapicker.AreaBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProvinceParser extends BaseParser<List<AreaBean>> {

	@Override
	public List<AreaBean> parse(String result) throws RemoteException {
		String error = checkError(result);
		if (error != null) {
			throw new RemoteException(error);
		}
		List<AreaBean> mList = new ArrayList<AreaBean>();
		try {
			JSONObject jobj = new JSONObject(result);
			// A missing array throws and the catch returns an empty list; a bad element returns
			// the entries read so far.
			JSONArray areaobj = jobj.getJSONArray("provinces");
			for (int i = 0; i < areaobj.length(); i++) {
				JSONObject pro = areaobj.getJSONObject(i);
				AreaBean bean = new AreaBean();
				bean.setLevel(17);
				bean.setId(pro.optString("regionId"));
				bean.setName(pro.optString("regionName"));
				bean.setFullName(pro.optString("regionName"));
				bean.setParentId(pro.optString("parentId"));
				mList.add(bean);
			}
			return mList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mList;
	}

}
