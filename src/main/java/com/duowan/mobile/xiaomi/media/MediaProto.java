/*
 * Declares the Java side of a media protocol whose packet encoding and decoding run in native
 * code. Static to* methods take message fields and return encoded packet bytes. Each nested class
 * holds public fields for one message type next to a native parse(byte[]) instance method, so the
 * native side works on that object. Any of these native methods throws UnsatisfiedLinkError unless
 * a loaded library provides it. The outer class has no fields, so calls share no Java-level state.
 */
package com.duowan.mobile.xiaomi.media;

public class MediaProto {
	
	public static class LoginMediaProxyRes {
		public int uid;
		public int sid;
		/**
		 * parse is an instance method, so the native code receives this object together with the
		 * packet; what its boolean result means is decided on the native side.
		 */
		public native boolean parse(byte[] packet);
	}
	public static class LoginMediaProxyResNew {
		/**
		 * These are the values to compare resCode against: 0 is LOGIN_SUCCESS and 1 to 5 are the
		 * failure kinds named here.
		 */
		public static final short LOGIN_SUCCESS = 0;
		public static final short LOGIN_SERVER_ERROR = 1;
		public static final short LOGIN_INVALID_COOKIE = 2;
		public static final short LOGIN_NO_CHANNEL_INFO = 3;
		public static final short LOGIN_CHANNEL_DISMATCH = 4;
		public static final short LOGIN_TOO_OFTEN = 5;
		public int uid;
		public int sid;
		public short resCode;
		public native boolean parse(byte[] packet);
	}
	/**
	 * The cookie is passed as raw bytes, and the returned array is the whole encoded packet.
	 */
	public native static byte[] toLoginPacket(int uid, int cursid, byte[] cookie, int clientDefine);
	public native static byte[] toLoginMediaProxy2(int uid, int cursid, byte[] cookie, int clientDefine, int connectid);
	public native static byte[] toLoginUdp2Packet(int uid, int cursid, byte[] cookie, int clientDefine, int connectid);
	public native static byte[] toCheckPacket(int uid, int cursid, int client_stamps, int client_stampc);
	/**
	 * The text must already be encoded by the caller as UTF-16LE bytes, for example with
	 * String.getBytes(StandardCharsets.UTF_16LE).
	 */
	public native static byte[] toPubTextPacket(int uid, int cursid, int timestamp, int color, int fontheight, byte[] utf16le_bytes);
	public native static byte[] toNotifyVoicePkgLoss(int uid, int sendSum, int recvSum, int connId);
	public native static byte[] toNotifyVoicePkgNum2(int uid, int sendSum, int voiceSendSum, int recvSum, int voiceRecvSum);
	public native static byte[] toLeaveUdpPacket(int uid, int cursid, int connId);
	public native static byte[] toLeaveTcpPacket(int uid, int cursid, int connId);
	public native static byte[] toPingPacket(int uid, int cursid, int client_stamps, int client_stampc, int proxy_rtt);
	public native static byte[] toMobileVoiceTextSwitch(int uid, boolean enableVoice, boolean enableText, int ssrc);
	public native static byte[] toChatQualityVoice(int sid, int from, byte[] payload, int seq, int stamp, int ssrc, int fec_id);
	/**
	 * This overload adds fec_type and stuffer_length to the shorter form above; Java picks the
	 * overload by argument count.
	 */
	public native static byte[] toChatQualityVoice(int sid, int from, byte[] payload, int seq, int stamp, int ssrc, int fec_id, int fec_type, int stuffer_length);
	/**
	 * The char parameters carry 16-bit unsigned values, but seq is a signed short, so sequence
	 * numbers above 32767 show as negative in Java. plen and plen2 are given separately from their
	 * payload arrays.
	 */
	public native static byte[] toChatQualityVoiceEx(boolean stuffer_flag, char fec_type, char flag, short seq, int sid, char fidx, byte[] payload, int plen, char fnum, byte[] payload2, int plen2, int uid, int ssrc, int stamp, int stuffer_length, boolean stuffer_flag2);
	public native static byte[] toResendVoicePacket(int uid, int seq);
	public native static byte[] toResendVoiceExPacket(int uid, int sid, int seq, int num);
	/**
	 * Takes both halves of a key pair; the reply type is ExchangeKeyRes, whose single field is a
	 * byte array.
	 */
	public native static byte[] toExchangeKey(byte[] pubKey, byte[] priKey);
	public native static byte[] toGetCallConfig(int uid, int client_seq, byte[] config_ids);
	public native static byte[] toStopVoice(int uid, int sequence);
	public native static byte[] toVoiceFecDataPacket(boolean resend, int uid, int sequence, int ssrc, int fec_id, int stuffer_length, int offset, boolean has_raw, byte[] payload);
	public native static byte[] toMediaProxyRealRtt2(int uid, int cursid, int client_stamps, int proxy_rtt);
	/**
	 * The P2pPing3 class below has fields matching these parameters one for one.
	 */
	public native static byte[] toP2pPing3(int uid, int cursid, int serial, int measureType, long[] hopIds, int[] values);
	/**
	 * Inherits every field and the parse method of ChatQualityVoiceRes, and adds parseChatVoice as
	 * a second native entry point on the same field set.
	 */
	public static class ChatVoice extends ChatQualityVoiceRes {
		public native boolean parseChatVoice(byte[] packet);
	}
	public static class NotifyVoicePkgNum {
		public int uid;
		public int sendCount;
		public native boolean parse(byte[] packet);
	}
	public static class NotifyVoicePkgLoss2 {
		public int uid;
		public int sendCount;	
		public int voiceSendCount;
		public int recvCount;	
		public int voiceRecvCount;
		public int timestamp;
		public native boolean parse(byte[] packet);
	}
	public static class PingRes {
		public int stamps;
		public int stampc;
		public int proxy_rtt;
		public int upLinkSend;
		public int upLinkRecv;
		public native boolean parse(byte[] packet);
	}	
	public static class CheckRes {
		public int stamps;
		public int stampc;
		public int proxy_rtt;
		public native boolean parse(byte[] packet);
	}
	public static class PubText {
		public int from;
		public int sid;
		public int sendtime;
		public int color;
		public int height;
		public byte[] utf16le_bytes;
		public native boolean parse(byte[] packet);
	}
	/**
	 * Declares the same fields as ChatQualityVoiceRes, but the two types are unrelated, so code
	 * written for one does not accept the other.
	 */
	public static class ChatQualityVoice {
		public int sid;
		public int from;
		public byte[] payload;
		public int seq;
		public int stamp;
		public int type;
		public int fec_id;
		/**
		 * Keeps a byte array for the raw packet next to the fields split out of it.
		 */
		public byte[] rawPacket;
		public native boolean parse(byte[] packet);
	}	
	
	/**
	 * Carries two payload arrays, each with its own offset field, plus fidx, flag and fnum, which
	 * toChatQualityVoiceEx also takes as arguments.
	 */
	public static class ChatQualityVoiceEx {
		public int sid;
		public int from;		
		public byte[] payload1;
		public byte[] payload2;
		public int seq;
		public int stamp;
		public int type;
		public int fidx;
		public byte flag;
		public int fnum;
		public int foff1;
		public int foff2;	
		public int ssrc;
		public byte[] rawPacket;
		public native boolean parse(byte[] packet);
	}
	
	public static class ChatQualityVoiceRes {
		public int sid;
		public int from;
		public byte[] payload;
		public int seq;
		public int stamp;
		public int type;
		public int fec_id;
		public byte[] rawPacket;
		public native boolean parse(byte[] packet);
	}
	
	/**
	 * Same field set as ChatQualityVoiceEx, declared as a separate, unrelated type.
	 */
	public static class ChatQualityVoiceExRes {
		public int sid;
		public int from;
		public byte[] payload1;
		public byte[] payload2;
		public int seq;
		public int stamp;
		public int type;
		public int fidx;
		public byte flag;
		public int fnum;
		public int foff1;		
		public int foff2;
		public int ssrc;
		public byte[] rawPacket;
		public native boolean parse(byte[] packet);
	}
	
	public static class MobileVoiceTextSwitchRes  {
		public boolean voiceEnable;
		public boolean textEnable;
		public native boolean parse(byte[] packet);
	}
	
	public static class ResendVoice {
		public int uid;
		public int seq;
		public native boolean parse(byte[] packet);
	}
	
	/**
	 * Adds num and from to the fields of ResendVoice; num matches the num argument of
	 * toResendVoiceExPacket.
	 */
	public static class ResendVoiceEx {
		public int uid;
		public int seq;
		public int num;
		public int from;
		public native boolean parse(byte[] packet);
	}
	
	public static class ExchangeKeyRes {
		public byte[] key;
		public native boolean parse(byte[] packet);
	}	
	
	public static class CallConfig {
		public int[] configKeys;
		public int[] configValues;
		public native boolean parse(byte[] packet);
	}
	
	public static class StopVoice {
		public int uid;
		public int sid;
		public native boolean parse(byte[] packet);
	}

	public static class VoiceFecData {
		public boolean isCompact;
		public int seq;
		public int type;
		public int fromUid;
		public int sid;
		public boolean resetFlag;
		public byte[] payload; 	
		public int rowCount;
		public int colCount;
		public native boolean parse(byte[] packet);
	}
	
	/**
	 * Declared as a static nested class, so it can be created without a MediaProto instance, like
	 * every other nested class here.
	 */
	static public class P2pPing3 {
		public int uid;
		public int cursid;
		public int serial;
		public int measureType;
		public long[] hopIds;
		public int[] values;
		public native boolean parse(byte[] packet);
	}
}
