/*
 * Holds protocol and codec identifier constants, per-codec parameter sets grouped in nested
 * classes, and two helpers that convert between an index and an even sequence number. Nothing here
 * holds state or runs logic beyond that arithmetic. The nested classes are static value holders.
 * Most of their fields are package-private, and the only public ones are jbCapacityPackage and
 * jbPrefetchPackage in SilkEx and Speex.
 */
package com.duowan.mobile.xiaomi.media;

public class AudioProfile {

	public static final int MEDIA_PROTO = 0x62;
	public static final int SILK_VOICE_8K = 0x61;

	/**
	 * It is negative, so it cannot collide with any codec id below, all of which are 0 or greater.
	 */
	public static final int CODEC_NONE = -1;

	public static final int AACPLUS = 0x1;
	public static final int SILK_VOICE_HIGHER = 0x02;
	public static final int AMRWB = 0x03;
	public static final int NATIVE_CODEC_SILK = 0x04; // 使用原生silk
	public static final int ILBC = 0x05;
	public static final int ISAC = 0x07;
	/**
	 * It shares the value 0 with SPEEX_MODE_8, so a bare 0 does not say by itself which of the two
	 * is meant.
	 */
	public static final int NATIVE_CODEC_SPEEX = 0x00; // 原生代码，非SDK
	public static final int NATIVE_CODEC_SILK_8K = 0x08; // 使用原生silk

	// Speex engine profile
	public static final int SPEEX_MODE_8 = 0;
	public static final int SPEEX_MODE_4 = 0x15;
	public static final int SPEEX_MODE_2 = 0x17;

	/**
	 * Sequence numbers come out even; for example, index 3 gives 6.
	 */
	static int getSeq(int index) {
		return index * 2;
	}

	/**
	 * This is the inverse of getSeq. Integer division drops odd remainders toward zero, so 7 and 6
	 * both give 3, and -3 gives -1.
	 */
	static int getIndex(int seq) {
		return seq / 2;
	}

	public static class SilkEx {
		static final int framePerPackage = 2;
		static final int timeInterval = 20;
		static final int fillTime = 38;
		public static final int jbCapacityPackage = 24;
		public static final int jbPrefetchPackage = 8;
	}

	public static class Speex {
		static final int THRESHOLD = 40000;

		static final int channel = 4;
		static final int encoding = 2;
		static final int decodeChannels = 1;
		static final int decodeProfileSpeexMode8 = 8;
		static final int decodeSampleFreq = 8000;
		static final int decodeSampleRate = 16;
		static final int decodeProfileSpeexMode4 = 4;
		static final int decodeProfileSpeexMode2 = 2;
		static final int sampleFrequencyMode2 = 8000;
		/**
		 * frameBytesMode2 and frameBytesMode8 are both 640, even though their sample frequencies
		 * are 8000 and 16000.
		 */
		static final int frameBytesMode2 = 640;
		static final int decodeInputFrameSpeexMode2 = 15;
		static final int decodeInputFrameSpeexMode4 = 20;
		static final int sampleFrequencyMode8 = 16000;
		static final int frameBytesMode8 = 640;
		static final int decodeInputFrameSpeexMode8 = 38;
		static final int framePerPackage = 4;
		static final int timeInterval = 20;
		static final int fillTime = 70;
		public static final int jbCapacityPackage = 12;
		public static final int jbPrefetchPackage = 6;
	}

	public static class Silk {
		static final int THRESHOLD = 10000;

		static final int channel = 4;
		static final int encode = 2;
		static final int decodeChannels = 1;
		static final int decodeProfile = 0;
		static final int decodeProfileSilkMode1 = 1;
		static final int decodeProfileSilkMode2 = 2;
		static final int decodeProfileSilkMode4 = 4;
		static final int decodeProfileSilkMode5 = 5;
		static final int decodeProfileSilkMode8 = 8;
		static final int sampleFrequency8K = 8000;
		static final int decodeSampleFreq8K = 8000;
		static final int decodeSampleRate = 16;
		static final int sampleFrequencyLow = 16000;
		static final int decodeSampleFreqLow = 16000;
		static final int sampleFrequencyHigh = 24000;
		static final int decodeSampleFreqHigh = 24000;
		static final int frameBytes = 640;
		/**
		 * It is 0 here, whereas Speex gives a separate decode input frame value for each mode.
		 */
		static final int decodeInputFrameSize = 0;
		static final int framePerPackage = 4;
		static final int timeInterval = 20;
		static final int fillTime = 75;
	}

}
