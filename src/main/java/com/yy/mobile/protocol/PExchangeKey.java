/*
 * Key exchange request carrying an RSA public key: the modulus, then the exponent, each prefixed
 * by a short length. It is only encoded; unmarshall throws.
 */
package com.yy.mobile.protocol;

import java.nio.ByteBuffer;

/** 交换各方密钥  上行*/
public class PExchangeKey implements Marshallable{
	public int uri ;
	public byte[] e;
	public byte[] publicKey;
	
	public PExchangeKey(){}

	public PExchangeKey(int uriReq,byte[] rsa_e,byte[] rsa_n){
		e = rsa_e;
		publicKey = rsa_n;
		uri = uriReq;
	}
	public int size(){
		// The 4 counts the two short length prefixes.
		return  e.length
				+4
				+publicKey.length;
	}
	public ByteBuffer marshall(ByteBuffer out){
		out.putShort((short)publicKey.length);
		out.put(publicKey);
		out.putShort((short)e.length);
		out.put(e);
		return out;
	}
	public void unmarshall(ByteBuffer in){
		throw new UnsupportedOperationException();
	}
}
