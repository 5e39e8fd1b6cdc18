package com.dalnebex.callteacher.utils;

/**
 * The release entry of this package in the release list: version code, forced update,
 * message and APK URL.
 */
public class ReleaseObject {
	private String pid;
	private int versioncode;
	private boolean forceupdate;
	private String msg;
	private String url;

	public void setPid(String pid) {
		this.pid = pid;
	}

	public int getVersioncode() {
		return versioncode;
	}

	public void setVersioncode(int versioncode) {
		this.versioncode = versioncode;
	}

	public boolean isForceupdate() {
		return forceupdate;
	}

	public void setForceupdate(boolean forceupdate) {
		this.forceupdate = forceupdate;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
