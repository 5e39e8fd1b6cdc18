/*
 * Checked exception for malformed frames: built from a buffer underflow it records ERROR_DATA,
 * built from a code it records that code, and its limits bound byte-array length and element
 * counts in IProtoHelper.
 */
package com.yy.mobile.protocol;

import java.nio.BufferUnderflowException;

public class InvalidProtocolData extends Exception {
	public final static int ERROR_DATA = 0;  //DefaultError
	public final static int ERROR_LEN = 1;  // data length exceeds limit
	
	public final static int MAX_PROTO_STR_LEN = 256 * 1024;
	public final static int MAX_PROTO_ELEMENT_COUNT = 512;

	private static final long serialVersionUID = 1L;
	private int mErrorType;
	private BufferUnderflowException mException;
	public InvalidProtocolData(BufferUnderflowException e) {
		super("Protocol data format is not correct");
		mErrorType = ERROR_DATA;
		mException = e;
	}
	public InvalidProtocolData(int err) {
		super("Length or size in protocol data exceeds limit");
		mErrorType = err;
	}
}
