/*
 * Contract between the audio player and a jitter buffer: frames go in through putFrame and come
 * out one per getFrame call, tagged with a frame-type code. Loss, duplicate and play counters can
 * be read back for statistics. Two callbacks are wired in: IMissingPacket receives sequences to
 * request again, and the connection status render supplies the RTT used for resend timing.
 */
package com.duowan.mobile.xiaomi.media;

import com.yy.mobile.audio.AudioIntefaces;

public interface IJitterBuffer {
	
	public static final int MAX_BURST_MSEC              =   2000;
	public static final int INIT_CYCLE                  =   10;
	
	public static final int PJMEDIA_JB_DEFAULT_INIT_DELAY =   15;    /**< Default initial delay            */
	
	/**
	 * Frame-type codes stored in Data.type and in the buffer's per-slot type array.
	 */
	public static final int PJMEDIA_JB_MISSING_FRAME      =   0;     /**< Frame is missing                 */
	public static final int PJMEDIA_JB_NORMAL_FRAME       =   1;     /**< Normal, good frame               */
	public static final int PJMEDIA_JB_ZERO_PREFETCH_FRAME=   2;     /**< Prefetching is in progress       */
	public static final int PJMEDIA_JB_ZERO_EMPTY_FRAME   =   3;     /**< Buffer is empty                  */
	public static final int PJMEDIA_JB_NOT_PLAY_FRAME     =   4;     /**< Dont play frame                  */
	/**
	 * Used for slots skipped at playout; the put routine of DummyJitterBuffer also returns this
	 * value for rejected frames.
	 */
	public static final int  PJMEDIA_JB_DISCARDED_FRAME   =   5;			// not play and missing;
	
	/**
	 * Put result codes; PJ_SUCCESS shares the value 4 with PJMEDIA_JB_NOT_PLAY_FRAME, so the two
	 * sets must not be compared with each other.
	 */
	public static final int PJ_SUCCESS                    =   4;     /**< Success                          */
	public static final int PJ_ETOOSMALL                  =   1;
	public static final int PJ_ETOOMANY                   =   2;     /**< Too many frames                  */
	public static final int PJ_EEXISTS          			  =   3;     /**< Already exists                   */
	public static final int PJ_EIGNORED          		  	  =   5;
	
	
	/**
	 * Marks a buffer origin that has not yet been anchored to any frame.
	 */
	public static final int INVALID_OFFSET                =   -9999;

	public int putFrame(VoiceFrame frame);
	public Data getFrame(int leftBytesToPlay);
	
	public int[] getPlayLossArray();
	public int getPlayCount();
	public int getPlaySilenceDiscard();
	
	public int[] getLinkLossArray();
	
	public void reset();
	public int size();
	
	public int getLinkRecvAll();
	public int getLinkRecvNormal();
	public int getLinkRecvDup();

	public void setMissingPacketHandler(IMissingPacket handler);
	public void setConnectionStatusRender(AudioIntefaces.IConnectionStatusRender  render);
	
	public static interface IMissingPacket{
		public void missingPacket(int seq);
	}
	/**
	 * Mutable result holder; DummyJitterBuffer reuses a single instance across getFrame calls.
	 */
	class Data{
    	int type = 0;
    	VoiceFrame value = null;
    	public Data(){
    		type = PJMEDIA_JB_NORMAL_FRAME;
    		value = null;
    	}
    	public void setType(int type){
    		this.type = type;
    	}
    	public void setValue(VoiceFrame frame){
    		this.value = frame;
    	}
	}
}
