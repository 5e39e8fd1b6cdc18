/*
 * Builds a GetUser from a JSON reply once checkError passes. The user object supplies identity
 * fields and its nested contact, while region, grade, regionName and mobilePortrait come from the
 * top level. Contact, grade and region are applied only when present.
 */
package com.dalnebex.callteacher.parser;

import com.dalnebex.callteacher.datastructure.Contact;
import com.dalnebex.callteacher.datastructure.GetUser;
import com.dalnebex.callteacher.datastructure.Grade;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserParser extends BaseParser<GetUser> {

	@Override
	public GetUser parse(String response) throws RemoteException {
		String err = checkError(response);
		if (err != null) {
			throw new RemoteException(err);
		}
		GetUser u = new GetUser();
		try {
			JSONObject jobj = new JSONObject(response);
			//解析获取到的用户
			JSONObject userobj = jobj.optJSONObject("user");
			JSONObject contactobj = userobj.optJSONObject("contact");
			// Grade and region are read from the top level of the reply, not from inside user.
			JSONObject gradeobj = jobj.optJSONObject("grade");
			JSONObject regionobj = jobj.optJSONObject("region");
			//所在地
			if(regionobj != null){
				u.setRegionLayerName(regionobj.optString("regionName"));
				u.setRegionId(regionobj.optString("regionId"));
			}
			if(contactobj != null){
				Contact contact=new Contact();
				contact.setEmail(contactobj.optString("email"));
				contact.setMobile(contactobj.optString("mobile"));
				contact.setMobileConfirmed(contactobj.optBoolean("mobileConfirmed")); 
				contact.setEmailConfirmed(contactobj.optBoolean("emailConfirmed"));
				u.setContact(contact);
			}
			//年级
			if(gradeobj != null){
				Grade g = new Grade();
				g.setGradeId(gradeobj.optInt("gradeId"));
				g.setName(gradeobj.optString("name"));
				g.setParentName(gradeobj.optString("parentName"));
				g.setLayer(gradeobj.optInt("layer"));
				g.setParentId(gradeobj.optInt("parentId"));
				u.setGrade(g);
			}
			u.setRegionName(jobj.optString("regionName"));
			u.setAvatar(jobj.optString("mobilePortrait"));
			u.setUsername(userobj.optString("username"));
			// The birthday is taken from the dateAdded field.
			u.setBirthday(userobj.optString("dateAdded"));
			u.setFirstName(userobj.optString("firstName"));
			u.setFullName(userobj.optString("fullName"));
			u.setSex(userobj.optString("gender"));
			u.setId(userobj.optString("id"));
		} catch (JSONException e) {
			// On a JSON error, u is returned with whatever fields were set before it.
			e.printStackTrace();
		}
		return u;
	}

}
