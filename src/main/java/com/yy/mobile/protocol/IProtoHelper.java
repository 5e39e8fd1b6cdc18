/*
 * Encodes and decodes a little-endian wire format. Each frame has a 10-byte header of total
 * length, uri and result code. Fields follow as short-length-prefixed byte arrays, int-counted
 * vectors, or int-counted maps with int keys. protoToByteBuffer sizes the buffer from the
 * message's size(), writes the header and lets the message marshal itself. The peek helpers read
 * header fields at fixed offsets without moving the position, and skipHeader moves past the header
 * before unmarshall. Each calcMarshallSize mirrors its marshall overload so size() implementations
 * can add them up.
 */
package com.yy.mobile.protocol;

import android.annotation.SuppressLint;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.Vector;

/**
 * IProtoHelper类实现了各种协议的marshall方法和unmarshall方法，都在其中。
 * 也包含了协议头格式，以及一些协议的uri值
 *
 */
public class IProtoHelper {
	
	// header: int length, int uri, short res
	public final static int HEAD_LEN = 10;
		
	public final static short RES_SUCCESS = 200;
	
	public final static int LBS_SVID = 0x01;
	public final static int PExchangeKeyLBSResURI = 0x0801;
		
	/**
	 * 把一个协议实例生成ByteBuffer,已经写好一个协议该协议的方法
	 * @param uri 协议的uri
	 * @param msg 要变成ByteBuffer的协议内容实例
	 * @return 返回包含了整个协议实例的ByteBuffer，包括协议头
	 */
	public static ByteBuffer protoToByteBuffer(int uri, Marshallable msg) {
		int size = msg.size();
		// The buffer is exactly size()+10 bytes, so size() must match what marshall writes.
		// Example: a PExchangeKey with a 3-byte exponent and 129-byte modulus has size 136, giving
		// a 146-byte buffer whose first int is 146.
		ByteBuffer bb = ByteBuffer.allocate(size + HEAD_LEN);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(size + HEAD_LEN);
		bb.putInt(uri);
		bb.putShort(RES_SUCCESS);
		
		bb = msg.marshall(bb);
		// Rewind puts the position back at 0 and leaves the limit alone, so the whole frame,
		// header included, is ready to read or send.
		bb.rewind();
		
		return bb;
	}
	
	/**
	 * skip the reserved field, head len int.
	 */
	public static void skipHeader(ByteBuffer bb) {
		// Sets index 10 regardless of the current position, so the frame must start at index 0.
		bb.position(HEAD_LEN);
	}
	
	/**
	 * 获得协议的uri
	 */
	public static int peekUri(ByteBuffer message) {
		// Every peek sets the buffer to little-endian as a side effect, which also governs later
		// relative reads; the absolute get leaves the position unchanged.
		message.order(ByteOrder.LITTLE_ENDIAN);
		int uri = message.getInt(4);
		return uri;
	}
	
	public static boolean peekCompactHeader(ByteBuffer message) {
		message.order(ByteOrder.LITTLE_ENDIAN);
		int head = message.getInt(0);
		// The flag is the int's top bit, which in little-endian order is the top bit of the fourth
		// byte.
		if ((head & 0x80000000) != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public static int peekCompactUri(ByteBuffer message) {
		message.order(ByteOrder.LITTLE_ENDIAN);
		short head = message.getShort(0);
		// In a compact header the low four bits of the first short hold the uri and the bits above
		// them the length, matching how TCPSecureLink reads it.
		int uri = (head & 0x000F);
		return uri;
	}
	
	/**
	 * 获得协议的长度
	 */
	public static int peekLength(ByteBuffer message) {
		message.order(ByteOrder.LITTLE_ENDIAN); 
		int len = message.getInt(0);
		return len;
	}
	
	/**
	 * 获得协议的结果编码
	 */
	public static short peekRes(ByteBuffer message) {
		message.order(ByteOrder.LITTLE_ENDIAN);
		short res = message.getShort(8);
		return res;
	}
	
	// for byte data marshall
	public static void marshall(ByteBuffer bb, byte[] data){
		if(data != null){
			// Null is written as length 0, which unMarshall reads back as null.
			bb.putShort((short)data.length);
			bb.put(data);
		}
		else {
			bb.putShort((short)0);
		}
	}
	
	//unMarshall:
	/**
	 * 对于协议中类型为bytes的进行unmarshall的过程
	 * @param bb marshall后的字节流
	 * @param data 未使用
	 * @return 实际装有byte数据的byte数组，长度等于字节流中所读到的bytes，长度为0时返回null
	 */
	public static byte[] unMarshall(ByteBuffer bb, byte[] data)
			throws InvalidProtocolData{
		byte[] bs=null;
    	try{
			short len = bb.getShort();
	    	// A negative length is rejected; a zero length yields null rather than an empty array.
	    	if(len < 0 || len > InvalidProtocolData.MAX_PROTO_STR_LEN){
	    		throw new InvalidProtocolData(InvalidProtocolData.ERROR_LEN);
	    	}
    		if (len > 0) {  
    			 bs = new byte[len];
    			bb.get(bs);
    		}	
    	}catch(BufferUnderflowException e){
			e.printStackTrace();
			throw new InvalidProtocolData(e);
    	}
    	return bs;		
	}
	
	public static int calcMarshallSize(byte[] byteArray){
    	return byteArray!=null ? byteArray.length+2 : 2;
    }
	
	
	//for List data marshall && unMarshall
	/**
	 * 对于协议中类型为Vector的进行marshall的过程
	 * @param bb marshall后的字节流
	 * @param data 要进行marshall的Vector对象
	 * @return marshall以后的到的字节流
	 */
	public static <T> ByteBuffer marshall(ByteBuffer bb, Vector<T> data, Class<T> elemClass){
		// Null and empty vectors both write count 0, so decoding gives an empty Vector, not null.
		// elemClass picks Integer, Short or Long encoding; other elements are written only if they
		// implement Marshallable.
		if(data != null && data.size() != 0){
			bb.putInt(data.size());
			for(int i=0; i<data.size(); i++){
				T elem = data.get(i);
				if(elemClass == Integer.class){
					bb.putInt((Integer)elem);
				}
				else if(elemClass == Short.class){
					bb.putShort((Short)elem);
				}
				else if(elemClass == Long.class){
					bb.putLong((Long)elem);
				}
				else if(elem instanceof Marshallable){
					bb = ((Marshallable)elem).marshall(bb);
				}
			}
		}
		else {
			bb.putInt(0);
		}
		return bb;		
	}
	
	/**
	 * 对于协议中类型为Vector的进行unmarshall的过程
	 * @param bb marshall后的字节流
	 * @param data 未使用
	 * @return 读取字节流后重新组装得到的新Vector对象
	 */
	public static <T> Vector<T> unMarshall(ByteBuffer bb, Vector<T> data, Class<T> elemClass)
			throws InvalidProtocolData{
		Vector<T> data1 = new Vector<T>();
		try {
			int size = bb.getInt();
			// Counts above 512 are rejected; a negative count reads no elements.
			if(size > InvalidProtocolData.MAX_PROTO_ELEMENT_COUNT){
				throw new InvalidProtocolData(InvalidProtocolData.ERROR_LEN);
			}
			for(int i=0; i<size; i++){
				T elem = null;
				try {
					if(elemClass == Integer.class){
						elem = (T)(Integer)bb.getInt();
					}
					else if(elemClass == Short.class){
						elem = (T)(Short)bb.getShort();
					}
					else if(elemClass == Long.class){
						elem = (T)(Long)bb.getLong();
					}
					else {
						// Other element classes need a no-argument constructor; a class that is
						// not Marshallable makes the whole call return null, and an instantiation
						// failure skips that element while the loop goes on.
						elem = elemClass.newInstance();
						if(elem instanceof Marshallable){
							Marshallable mElem = (Marshallable)elem;
							mElem.unmarshall(bb);
						}
						else {
							return null;
						}
					}
					data1.add(elem);
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			return data1;
		} catch (BufferUnderflowException e) {
			e.printStackTrace();
			throw new InvalidProtocolData(e);
		}
		catch (InvalidProtocolData e) {
			throw e;
		}
	}
	
	/**
	 * 返回Vector协议marshall以后的长度
	 * @param data
	 * @return
	 */
	public static <T> int calcMarshallSize(Vector<T> data){
    	// Starts with 4 bytes for the count; an element of any other type stops the sum and
    	// returns what was counted so far. Example: three Integers give 4 + 3*4 = 16.
    	int pkgSize = 4;//Vector size int
    	if(data != null){
	    	for(T elem : data){
	    		if(elem instanceof Integer){
	    			pkgSize += 4;
	    		}
	    		else if(elem instanceof Long){
	    			pkgSize += 8;
	    		}
	    		else if(elem instanceof Short){
	    			pkgSize += 2;
	    		}
	    		else if(elem instanceof Marshallable){
		    		pkgSize += ((Marshallable)elem).size();
	    		}
	    		else {
	    			return pkgSize;
	    		}
	    	}
    	}
    	return pkgSize;
    }
	
	
	
	//for Map data marshall && unMarshall
	/**
	 * 对于协议中类型为Map的进行marshall的过程
	 * @param bb marshall后的字节流
	 * @param data 要进行marshall的Map对象
	 * @return marshall以后的到的字节流
	 */
	public static <T> ByteBuffer marshall(ByteBuffer bb, Map<Integer, T> data, Class<T> elemClass){
		// Each entry writes its int key then the value, with the same type rules as the Vector
		// overload; null and empty maps write count 0.
		if(data != null && data.size() != 0){
			bb.putInt(data.size());
			for(int key : data.keySet()){
				bb.putInt(key);
				T elem = data.get(key);
				if(elemClass == Integer.class){
					bb.putInt((Integer)elem);
				}
				else if(elemClass == Short.class){
					bb.putShort((Short)elem);
				}
				else if(elemClass == Long.class){
					bb.putLong((Long)elem);
				}
				else if(elem instanceof Marshallable){
					bb = ((Marshallable)elem).marshall(bb);
				}
			}
		}
		else {
			bb.putInt(0);
		}
		return bb;		
	}
	
	/**
	 * 对于协议中类型为Map的进行unmarshall的过程
	 * @param bb marshall后的字节流
	 * @param out 用来装unmarshall后得到的元素的Map
	 */
	@SuppressLint("UseSparseArrays")
	public static <T> void unMarshall(ByteBuffer bb, Map<Integer, T> out, Class<T> elemClass)
			throws InvalidProtocolData{
		try {
			// Entries go into the caller's map, so existing entries stay and a repeated key keeps
			// the last value; a non-Marshallable element class returns early with the entries read
			// so far.
			int size = bb.getInt();
			if(size > InvalidProtocolData.MAX_PROTO_ELEMENT_COUNT){
				throw new InvalidProtocolData(InvalidProtocolData.ERROR_LEN);
			}
			for(int i=0; i<size; i++){
				Integer key = bb.getInt();
				T elem = null;
				try {
					if(elemClass == Integer.class){
						elem = (T)(Integer)bb.getInt();
					}
					else if(elemClass == Short.class){
						elem = (T)(Short)bb.getShort();
					}
					else if(elemClass == Long.class){
						elem = (T)(Long)bb.getLong();
					}
					else {
						elem = elemClass.newInstance();
						if(elem instanceof Marshallable){
							Marshallable mElem = (Marshallable)elem;
							mElem.unmarshall(bb);
						}
						else {
							return;
						}
					}
					out.put(key, elem);
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			return;
		} catch (BufferUnderflowException e) {
			e.printStackTrace();
			throw new InvalidProtocolData(e);
		}
		catch (InvalidProtocolData e) {
			throw e;
		}
	}
	
	/**
	 * 返回Map协议marshall以后的长度
	 * @param data
	 * @return
	 */
	public static <T> int calcMarshallSize(Map<Integer,T> data){
    	// Four bytes for the count plus, per entry, 4 for the key and the value's size. Example:
    	// two Long values give 4 + 2*(4+8) = 28.
    	int pkgSize = 4;//Map size int
    	if(data != null){
	    	for(T elem : data.values()){
    			pkgSize += 4;
	    		if(elem instanceof Integer){
	    			pkgSize += 4;
	    		}
	    		else if(elem instanceof Long){
	    			pkgSize += 8;
	    		}
	    		else if(elem instanceof Short){
	    			pkgSize += 2;
	    		}
	    		else if(elem instanceof Marshallable){
		    		pkgSize += ((Marshallable)elem).size();
	    		}
	    		else {
	    			return pkgSize;
	    		}
	    	}
    	}
    	return pkgSize;
    }
}
