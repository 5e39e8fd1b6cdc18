/*
 * Lists subjects, each with id and name, from an optional "subjects" JSON array, throwing
 * RemoteException on a reported server error.
 */
package com.dalnebex.callteacher.parser;

import com.dalnebex.callteacher.datastructure.Subject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectParser extends BaseParser<List<Subject>> {

	@Override
	public List<Subject> parse(String result) throws RemoteException {
		String error = checkError(result);
		if (error != null) {
			throw new RemoteException(error);
		}
		List<Subject> beanArray = new ArrayList<Subject>();
		try {
			JSONObject object = new JSONObject(result);
			// An absent array yields an empty list.
			JSONArray subArray = object.optJSONArray("subjects");
			if (subArray != null) {
				for (int i = 0; i < subArray.length(); i++) {
					// An element that is not an object throws, and the catch returns the subjects
					// read before it.
					JSONObject sub = subArray.getJSONObject(i);
					Subject bean = new Subject();
					bean.setId(sub.optString("subjectId"));
					bean.setName(sub.optString("name"));
					beanArray.add(bean);
				}
				return beanArray;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return beanArray;
	}

}
