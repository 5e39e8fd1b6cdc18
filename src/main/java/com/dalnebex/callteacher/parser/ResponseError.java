package com.dalnebex.callteacher.parser;

/**
 * The status and message of a server reply. Status 0 and 100 mean success; a new error has
 * status -1 until a reply sets it.
 */
public class ResponseError {
	private int status = -1;
	private String message;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean hasError() {
		return status != 0 && status != 100;
	}
}
