/*
 * Returns the fixed string "100" when checkError finds no problem, and otherwise throws a
 * RemoteException with its message.
 */
package com.dalnebex.callteacher.parser;

public class MessageSendParser extends BaseParser<String> {

	@Override
	public String parse(String response) throws RemoteException {
		String err = checkError(response);

		if (err != null) {
			throw new RemoteException(err);
		}
		return "100";
	}

}
