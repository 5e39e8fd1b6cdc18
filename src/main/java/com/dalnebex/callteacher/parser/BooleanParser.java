/*
 * Returns true when checkError finds no problem in the reply, and throws a RemoteException with
 * its message otherwise.
 */
package com.dalnebex.callteacher.parser;

public class BooleanParser extends BaseParser<Boolean> {

	@Override
	public Boolean parse(String response) throws RemoteException {
		String  error= checkError(response);
		if(error != null){
			throw new RemoteException(error);
		}
		return true;
	}

}
