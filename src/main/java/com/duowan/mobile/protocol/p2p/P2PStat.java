/*
 * Carries one sample of P2P media and link statistics, both as a 64-byte wire record and as a
 * value that Average can accumulate. marshall and unmarshall use the same field order, so the two
 * must change together. sumTo and minusFrom add this sample into another instance or remove it
 * again, and divide writes a per-field quotient into a target. reset zeroes everything so an
 * instance can be reused as a running sum.
 */
package com.duowan.mobile.protocol.p2p;

import com.duowan.mobile.protocol.Marshallable;
import com.duowan.mobile.stat.Calcable;

import java.nio.ByteBuffer;

public class P2PStat implements Marshallable,Calcable<P2PStat>{
	/**
	 * Sixteen fields of four bytes each, so 16 × 4 = 64, matching what marshall writes.
	 */
	public static final int SIZE = 64;
	public float encodeFrameRate;
	public float playFrameRate;
	public int codeRate ;
	public int iFrameVal;
	public float playPktLossRate;
	public float playFrameLossRate;
	public float linkRecvLossRate;
	public float upResendRate;
	public float downResendRate;
	public float audioResendRate;
	public int rto;
	public int playPktCodeRate;
	public int recvPktCodeRate;
	public int sendPktCodeRate;
	public int sendWindowSize;
	public int avgDecodeTime;
	
	@Override
	public int size() {
		return SIZE;
	}

	/**
	 * Writes the fields in declaration order using the buffer's current byte order. The caller
	 * must supply at least SIZE bytes of room, otherwise putInt or putFloat throws
	 * BufferOverflowException.
	 */
	@Override
	public ByteBuffer marshall(ByteBuffer in) {
		in.putFloat(encodeFrameRate);
		in.putFloat(playFrameRate);
		in.putInt(codeRate);
		in.putInt(iFrameVal);
		in.putFloat(playPktLossRate);
		in.putFloat(playFrameLossRate);
		in.putFloat(linkRecvLossRate);
		in.putFloat(upResendRate);
		in.putFloat(downResendRate);
		in.putFloat(audioResendRate);
		in.putInt(rto);
		in.putInt(playPktCodeRate);
		in.putInt(recvPktCodeRate);
		in.putInt(sendPktCodeRate);
		in.putInt(sendWindowSize);
		in.putInt(avgDecodeTime);
		return in;
	}

	@Override
	public void unmarshall(ByteBuffer out) {
		encodeFrameRate = out.getFloat();
		playFrameRate = out.getFloat();
		codeRate = out.getInt();
		iFrameVal = out.getInt();
		playPktLossRate = out.getFloat();
		playFrameLossRate = out.getFloat();
		linkRecvLossRate = out.getFloat();
		upResendRate = out.getFloat();
		downResendRate = out.getFloat();
		audioResendRate = out.getFloat();
		rto = out.getInt();
		playPktCodeRate = out.getInt();
		recvPktCodeRate = out.getInt();
		sendPktCodeRate = out.getInt();
		sendWindowSize = out.getInt();
		// avgDecodeTime is optional on input: a 60-byte record ends after sendWindowSize, and the
		// field then keeps whatever value it held before this call.
		if(out.hasRemaining())
			avgDecodeTime = out.getInt();
	}

	/**
	 * Adds every field of this sample into m and leaves this instance unchanged; Average uses it
	 * to grow its running sum.
	 */
	@Override
	public void sumTo(P2PStat m) {
		m.encodeFrameRate += this.encodeFrameRate;
		m.playFrameRate += this.playFrameRate;
		m.codeRate += this.codeRate;
		m.iFrameVal += this.iFrameVal;
		m.playPktLossRate += this.playPktLossRate;
		m.playFrameLossRate += this.playFrameLossRate;
		m.linkRecvLossRate += this.linkRecvLossRate;
		m.upResendRate += this.upResendRate;
		m.downResendRate += this.downResendRate;
		m.audioResendRate += this.audioResendRate;
		m.rto += this.rto;
		m.playPktCodeRate += this.playPktCodeRate;
		m.recvPktCodeRate += this.recvPktCodeRate;
		m.sendPktCodeRate += this.sendPktCodeRate;
		m.sendWindowSize += this.sendWindowSize;
		m.avgDecodeTime += this.avgDecodeTime;
	}

	/**
	 * Subtracts every field of this sample from m, undoing an earlier sumTo when the same sample
	 * leaves a running window.
	 */
	@Override
	public void minusFrom(P2PStat m) {
		m.encodeFrameRate -= this.encodeFrameRate;
		m.playFrameRate -= this.playFrameRate;
		m.codeRate -= this.codeRate;
		m.iFrameVal -= this.iFrameVal;
		m.playPktLossRate -= this.playPktLossRate;
		m.playFrameLossRate -= this.playFrameLossRate;
		m.linkRecvLossRate -= this.linkRecvLossRate;
		m.upResendRate -= this.upResendRate;
		m.downResendRate -= this.downResendRate;
		m.audioResendRate -= this.audioResendRate;
		m.rto -= this.rto;
		m.playPktCodeRate -= this.playPktCodeRate;
		m.recvPktCodeRate -= this.recvPktCodeRate;
		m.sendPktCodeRate -= this.sendPktCodeRate;
		m.sendWindowSize -= this.sendWindowSize;
		m.avgDecodeTime -= this.avgDecodeTime;
	}

	/**
	 * Float fields divide as floats while int fields truncate toward zero, e.g. codeRate 1003 with
	 * divisor 5 gives 200. With divisor 0 the first two float fields become infinity or NaN, and
	 * the int division of codeRate then throws ArithmeticException after they have been written.
	 */
	@Override
	public void divide(int divisor, P2PStat ret) {
		ret.encodeFrameRate = encodeFrameRate/divisor;
		ret.playFrameRate = playFrameRate/divisor;
		ret.codeRate = codeRate/divisor;
		ret.iFrameVal = iFrameVal/divisor;
		ret.playPktLossRate = playPktLossRate/divisor;
		ret.playFrameLossRate = playFrameLossRate/divisor;
		ret.linkRecvLossRate = linkRecvLossRate/divisor;
		ret.upResendRate = upResendRate/divisor;
		ret.downResendRate = downResendRate/divisor;
		ret.audioResendRate = audioResendRate/divisor;
		ret.rto = rto/divisor;
		ret.playPktCodeRate = playPktCodeRate/divisor;
		ret.recvPktCodeRate = recvPktCodeRate/divisor;
		ret.sendPktCodeRate = sendPktCodeRate/divisor;
		ret.sendWindowSize = sendWindowSize/divisor;
		ret.avgDecodeTime = avgDecodeTime/divisor;
	}

	@Override
	public void reset() {
		encodeFrameRate = 0;
		playFrameRate = 0;
		codeRate = 0;
		iFrameVal = 0;
		playPktLossRate = 0;
		playFrameLossRate = 0;
		linkRecvLossRate = 0;
		upResendRate = 0;
		downResendRate = 0;
		audioResendRate = 0;
		rto = 0;
		playPktCodeRate = 0;
		recvPktCodeRate = 0;
		sendPktCodeRate = 0;
		sendWindowSize = 0;
		avgDecodeTime = 0;
	}

}
