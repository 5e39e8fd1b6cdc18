package com.dalnebex.callteacher.datastructure;

/**
 * The reply to a complaint about an answer.
 */
public class Complain {
	private String msg;
	private int status;
	private String content;

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
