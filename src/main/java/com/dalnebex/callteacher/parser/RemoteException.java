/*
 * Carries a ResponseError for a server failure so callers can read its status and message through
 * getError.
 */
package com.dalnebex.callteacher.parser;

public class RemoteException extends Exception 
{
	private static final long serialVersionUID = -9062978963856572686L;

	private ResponseError error;
	
	/**
	 * A plain message is wrapped with status -1.
	 */
	public RemoteException(String error)
	{
		super(error);
		this.error = new ResponseError();
		this.error.setMessage(error);
		this.error.setStatus(-1);
	}
	
	public RemoteException(ResponseError error)
	{
		super(error.getMessage());
		this.error = error;
	}
	
	public ResponseError getError() {
		return error;
	}
}
