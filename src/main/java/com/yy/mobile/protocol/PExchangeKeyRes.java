/*
 * Key exchange response holding the RSA-encrypted session key, read as a short length followed by
 * that many bytes; TCPSecureLink decodes it after skipping the header.
 */
package com.yy.mobile.protocol;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/** 交换各方密钥 下行 */
public class PExchangeKeyRes implements Marshallable{
	public int uri = IProtoHelper.PExchangeKeyLBSResURI;
	public byte[] encSessionKey=null;//加密的会话密钥数据

	public int size() {
		// Zero while no key has been read; otherwise the key plus its 2-byte length.
		return encSessionKey == null ? 0 : encSessionKey.length +2;
	}

	public ByteBuffer marshall(ByteBuffer out) {
		return null;
	}

	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
    	short encSessionKeyLen = 0;
    	try{
		  encSessionKeyLen=in.getShort();
		  encSessionKey =new byte[encSessionKeyLen];
		  // If fewer bytes remain than the stated length, the underflow becomes
		  // InvalidProtocolData.
		  in.get(encSessionKey,0,encSessionKeyLen);
    	}catch(BufferUnderflowException e){
			e.printStackTrace();
			throw new InvalidProtocolData(e);
    	}
	}
}
