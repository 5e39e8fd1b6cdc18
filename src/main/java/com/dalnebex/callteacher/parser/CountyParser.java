/*
 * Builds a list of county AreaBeans from the counties array of a JSON reply once checkError
 * passes. Each entry copies the region id, name and parent id. Its full name joins the name given
 * to the constructor with the county name.
 */
package com.dalnebex.callteacher.parser;

import com.dalnebex.callteacher.widget.areapicker.AreaBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountyParser extends BaseParser<List<AreaBean>>{
	private String append;

	public CountyParser(String provinceName) {
		this.append = provinceName;
	}
	
	
	@Override
	public List<AreaBean> parse(String response) throws RemoteException {
		String error = checkError(response);
		if (error != null) {
			throw new RemoteException(error);
		}

		List<AreaBean> mList = new ArrayList<AreaBean>();
		try {
			JSONObject collj = new JSONObject(response);
			JSONArray areaobj = collj.getJSONArray("counties");
			for (int i = 0; i < areaobj.length(); i++) {
				JSONObject pro = areaobj.getJSONObject(i);
				AreaBean bean = new AreaBean();
				// Every county gets level 19, where CityParser sets 18.
				bean.setLevel(19);
				bean.setId(pro.optString("regionId"));
				bean.setName(pro.optString("regionName"));
				// Example: constructor name "A" and regionName "C" give the full name "A-C".
				bean.setFullName(append + "-" + pro.optString("regionName"));
				bean.setParentId(pro.optString("parentId"));
				mList.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mList;
	}
}
