/*
 * Assembles a Student from a JSON response. Account fields come from the nested "user" object and
 * contact details from user.contact. Grade, region, answer-time statistics, avatar and student
 * number come from the top level. Contact, grade and region are attached only when their objects
 * exist. A reported server error throws RemoteException; malformed JSON gives a Student with
 * nothing set.
 */
package com.dalnebex.callteacher.parser;

import com.dalnebex.callteacher.datastructure.Contact;
import com.dalnebex.callteacher.datastructure.Grade;
import com.dalnebex.callteacher.datastructure.Student;
import com.dalnebex.callteacher.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentParser extends BaseParser<Student> {

	@Override
	public Student parse(String result) throws RemoteException {
		String error = checkError(result);
		if (error != null) {
			throw new RemoteException(error);
		}
		Student user = new Student();
		try {
			JSONObject object = new JSONObject(result);
			JSONObject userobj = object.optJSONObject("user");
			JSONObject gradeobj = object.optJSONObject("grade");
			// Contact sits inside "user", so the response must carry a user object; grade and
			// region are top-level.
			JSONObject contactobj = userobj.optJSONObject("contact");
			JSONObject regionobj = object.optJSONObject("region");
			user.setAllAnswerDuration(object.optString("answerAllTime"));
			user.setLastAnswerDate(object.optString("latelyDate"));
			user.setLastAnswerDuration(object.optString("latelyTime"));
			if (regionobj != null) {
				// The region object's name becomes the layer name, separate from the top-level
				// regionName set below.
				user.setRegionLayerName(regionobj.optString("regionName"));
				user.setRegionId(regionobj.optString("regionId"));
			}
			if (contactobj != null) {
				Contact contact = new Contact();
				contact.setEmail(contactobj.optString("email"));
				contact.setMobile(contactobj.optString("mobile"));
				contact.setMobileConfirmed(contactobj.optBoolean("mobileConfirmed"));
				contact.setEmailConfirmed(contactobj.optBoolean("emailConfirmed"));
				user.setContact(contact);
			}
			if (gradeobj != null) {
				Grade grade = new Grade();
				grade.setGradeId(gradeobj.optInt("gradeId"));
				grade.setName(gradeobj.optString("name"));
				grade.setParentName(gradeobj.optString("parentName"));
				grade.setLayer(gradeobj.optInt("layer"));
				grade.setParentId(gradeobj.optInt("parentId"));
				user.setGrade(grade);
			}
			// Trimmed; optString gives an empty string when the key is absent.
			user.setRegionName(object.optString("regionName").trim());
			user.setAvatar(object.optString("mobilePortrait"));
			user.setUsername(userobj.optString("username"));
			// A missing or zero birthday becomes an empty string instead of a formatted date.
			user.setBirthday(userobj.optLong("birthday") == 0 ? "" : DateUtils.parseLToS(userobj.optLong("birthday")));
			user.setFirstName(userobj.optString("firstName"));
			user.setFullName(userobj.optString("fullName"));
			user.setSex(userobj.optString("gender"));
			user.setId(userobj.optString("id"));
			// 以下非帐号信息
			user.setStudentId(object.optString("studentID"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}
}
