/*
 * Wraps a native voice encoder. The constructor opens the codec through JNI and sizes result to
 * hold one packet of two or four encoded frames, depending on voiceSplit. encodeData then runs the
 * native encode into that buffer and maps the outcome to one of the ENCODE_ codes, and release
 * closes the native side.
 */
package com.duowan.mobile.xiaomi.media;

import com.duowan.mobile.util.Log;

public class Encoder {
    public static final int ENCODE_SILENCE = 200;
    public static final int ENCODE_SUCCESS = 201;
    public static final int ENCODE_FAIL    = 202;

    public int bufIdx = 0;
    public byte[] result = null;

    private boolean isSilence = false;
    private int skipNum = 0;

    private int nativePointer = 0;

    public int packetNum = 0;
    public int silenceNum = 0;

    public boolean encoderReady = false;
    
    public int mFullPacketSize = 0;
    public int encodeDataLength = 0;
    public int mCodec = 0;
    public int mQuality = 0;
    public int mFramePerPacket = 0;
    public boolean mVoiceSplit = false;
    /**
     * Static, so each new Encoder overwrites the sample rate seen by all instances.
     */
    public static int mSampleFrequency = 0;

    public Encoder(int codec, int quality,boolean voiceSplit,int sampleFrequency)
    {
    	mCodec = codec;
    	mQuality = quality;
    	mSampleFrequency = sampleFrequency;
        int encodeFrameSize = 0;
    	// Codecs 0, 4 and 8 size the packet the same way: encodeFrameSize 20 gives 40 bytes with
    	// voiceSplit and 80 without. Any other codec skips open, leaving encodeFrameSize 0 and a
    	// zero-length result.
    	switch (codec) {
		case 0:
			encodeFrameSize = this.open(codec, mSampleFrequency, 1, 16, quality);
			if( voiceSplit ){
				mFullPacketSize = encodeFrameSize*4/2;
				mFramePerPacket = 2;	
			}else{
				mFullPacketSize = encodeFrameSize*4;
				mFramePerPacket = 4;
			}
			break;
		case 4:
			encodeFrameSize = this.open(codec, mSampleFrequency, 1, 16, quality);		
			if( voiceSplit ){
				mFullPacketSize = encodeFrameSize*2;
				mFramePerPacket = 2;	
			}else{
				mFullPacketSize = encodeFrameSize*4;
				mFramePerPacket = 4;
			}
			break;
		case 8:
			encodeFrameSize = this.open(codec, mSampleFrequency, 1, 16, quality);	
			if( voiceSplit ){
				mFullPacketSize = encodeFrameSize*2;
				mFramePerPacket = 2;	
			}else{
				mFullPacketSize = encodeFrameSize*4;
				mFramePerPacket = 4;
			}			
			break;
		default:
			break;
		}
    	Log.d("yy-audio-encoder", "encodeFrameSize "+encodeFrameSize);
    	// open returning -1 marks the encoder unusable and leaves result null.
    	if(encodeFrameSize == -1){
    		this.encoderReady = false;
    		Log.w("yy-audio-encoder", "prepare encoder error");
    	}else{
    		result = new byte[mFullPacketSize];
    		this.encoderReady = true;
    	}
    }

    
    /**
     * @param b pcm data to encode
     * @param skipNum the skip num
     * @return ENCODE_SILENCE, ENCODE_SUCCESS or ENCODE_FAIL
     */
    public int encodeData(byte[] b,int skipNum)
    {
    	// Stored in a field before encode runs; it is not passed as an argument.
    	this.skipNum = skipNum;
    	encode(b, b.length, result);
    	
    	// The outcome is read from isSilence and bufIdx rather than encode's return value, and
    	// silence takes precedence over a nonzero bufIdx.
    	if (isSilence)
            return ENCODE_SILENCE;
    	if (bufIdx != 0)
            return ENCODE_SUCCESS;
    	
    	return ENCODE_FAIL;
    }
    
    public void release()
    {
        close();
    }

    private native int open(int codec, int sampleRate, int channels,
            int bitsPerSample, int quality);
    private native int encode(byte[] buf, int size, byte[] encodedBuf);
    private native void close();
}
