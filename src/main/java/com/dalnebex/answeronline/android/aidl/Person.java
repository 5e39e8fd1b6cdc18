/*
 * Holds three strings, a name, a portal and a state, each filled in through its setter.
 */
package com.dalnebex.answeronline.android.aidl;

/**
 * A friend in a friends group.
 */
public class Person {

	private String uFriendName;
	private String portal;
	private String state;

	public void setuFriendName(String uFriendName) {
		this.uFriendName = uFriendName;
	}

	public void setPortal(String portal) {
		this.portal = portal;
	}

	public void setState(String state) {
		this.state = state;
	}
}
