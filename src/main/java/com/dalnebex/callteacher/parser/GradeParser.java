/*
 * Flattens a two-level grade tree from the data array into a list of Grades once getError reports
 * no error. Top-level nodes whose id lies outside min to max, or that have no children array, are
 * skipped. Each child becomes a Grade carrying its parent's id and name.
 */
package com.dalnebex.callteacher.parser;

import com.dalnebex.callteacher.datastructure.Grade;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GradeParser extends BaseParser<List<Grade>>{

	private int min = 0;
	private int max = 8;
	
	public GradeParser(){
		
	}
	
	/**
	 * Both bounds are inclusive. Nothing checks that min is not above max, and if it is, every
	 * node is skipped.
	 */
	public GradeParser(int min, int max){
		this.max = max;
		this.min = min;
	}
	
	@Override
	public List<Grade> parse(String response) throws RemoteException {
		ResponseError err = getError(response);
		if (err.hasError()) {
			// Only the message is passed on, so the status code does not reach the exception.
			throw new RemoteException(err.getMessage());
		}
		List<Grade> mList = new ArrayList<Grade>();
		try {
			JSONObject collj = new JSONObject(response);
			JSONArray node1Array = collj.optJSONArray("data");
			for (int i = 0; i < node1Array.length(); i++) {
				JSONObject node1Object=node1Array.optJSONObject(i);
				int parentId = node1Object.optInt("id");
				// Example: with the default 0 to 8, a node with id 9 is skipped and ids 0 through
				// 8 are kept.
				if(parentId > max || parentId < min){
					continue;
				}
				String parentName = node1Object.optString("name");
				JSONArray node2Array=node1Object.optJSONArray("children"); 
				if(node2Array == null){
					continue;
				}
				for(int j = 0;j<node2Array.length();j++){
					JSONObject node2Object=node2Array.optJSONObject(j);
					Grade g = new Grade();
					g.setParentId(parentId);
					g.setParentName(parentName);
					g.setName(node2Object.optString("name"));
					g.setGradeId(node2Object.optInt("id"));
					mList.add(g);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mList;
	}


}
