package com.dalnebex.callteacher.datastructure;

import java.io.Serializable;

/**
 * Contact details of a user (user.contact of /student). Serializable because a Student travels in a Bundle.
 */
public class Contact implements Serializable {
	private static final long serialVersionUID = 6132774801985260651L;

	private String email;
	private String mobile;
	private boolean mobileConfirmed;
	private boolean emailConfirmed;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setMobileConfirmed(boolean mobileConfirmed) {
		this.mobileConfirmed = mobileConfirmed;
	}

	public void setEmailConfirmed(boolean emailConfirmed) {
		this.emailConfirmed = emailConfirmed;
	}
}
