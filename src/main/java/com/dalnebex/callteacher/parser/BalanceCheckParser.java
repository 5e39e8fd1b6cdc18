/*
 * Reports whether a balance check passed: no error gives true, status 101 gives false, and any
 * other error is thrown as a RemoteException.
 */
package com.dalnebex.callteacher.parser;

public class BalanceCheckParser extends BaseParser<Boolean>{

	@Override
	public Boolean parse(String response) throws RemoteException {
		ResponseError error = getError(response);
		if (error.hasError()) {
			if (error.getStatus() == 101) {
				return false;
			}
			throw new RemoteException(error);
		}
		return true;
	}

}
