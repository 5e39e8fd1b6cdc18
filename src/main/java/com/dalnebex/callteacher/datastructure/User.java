/*
 * Holds a user's profile as plain data with a Contact inside; the subclasses add grade fields,
 * GetUser a Grade and PutUser a gradeId.
 */
package com.dalnebex.callteacher.datastructure;

import java.io.Serializable;

/**
 * A user as the server describes it (the "user" object of /student); Student, GetUser and
 * PutUser extend it. The birthday is kept as text.
 */
public class User implements Serializable {
	/**
	 * Fixed so serialized forms stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 2861402958467326713L;

	private String username;
	private String sex;
	private String avatar;
	private String birthday;
	private String fullName;
	/**
	 * Kept apart from fullName, and can be set but not read back through this class.
	 */
	private String firstName;
	private String regionName;
	private String regionLayerName;
	/**
	 * Text, and like regionLayerName and id it has a setter but no getter here.
	 */
	private String regionId;
	private String id;
	/**
	 * Contact is Serializable too, so serializing a User also writes its contact; null until set.
	 */
	private Contact contact;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getRegionName() {
		return regionName;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	public void setRegionLayerName(String regionLayerName) {
		this.regionLayerName = regionLayerName;
	}

	public void setRegionId(String regionId) {
		this.regionId = regionId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}
}
