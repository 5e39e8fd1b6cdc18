package com.calvovel.im.common;

import java.io.Serializable;

/**
 * 用户类: the fields that students and teachers share. Gson writes it (and its subclasses) to the
 * room file, and the bll subclasses travel in Bundles.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private long userId;
	private String userName;
	private String userPwd;
	private String headPic;
	private int state;
	private String sessionId;

	public User() {

	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPwd() {
		return userPwd;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	public String getHeadPic() {
		return headPic;
	}

	public void setHeadPic(String headPic) {
		this.headPic = headPic;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
