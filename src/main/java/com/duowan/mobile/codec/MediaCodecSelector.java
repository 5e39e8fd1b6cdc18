/*
 * Chooses a hardware MediaCodec encoder or decoder when the static flags ask for one and the API
 * level is at least 16. Otherwise it falls back to the software VideoEncoder or VideoDecoder. A
 * hardware candidate is probed by building it and checking inited(). selectEncoder closes its
 * probe even on success, so a hardware encoder is returned unopened and the caller must call
 * open().
 */
package com.duowan.mobile.codec;

import android.os.Build;

//Select encoding and decoding methods
public class MediaCodecSelector {
    
    public static void setUseHardwareEncoder(boolean useHardwareDataChannel){
    	MediaCodecSelector.useMediaCodecEncoder = useHardwareDataChannel;
    }
	
    public static void setUseHardwareDecoder(boolean useHardwareDataChannel){
        MediaCodecSelector.useMediaCodecDecoder = useHardwareDataChannel;
    }
    
	private static boolean useMediaCodecEncoder = false; 
	private static boolean useMediaCodecDecoder = false;
	/**
	 * Null until the first check, after which the result is cached for all later calls.
	 */
	private static Boolean mediaCodecUsable = null;
	
	//judge true or false only one time
	private static boolean isMediaCodecUsable() {
        if (mediaCodecUsable != null) {
            return mediaCodecUsable;
        } else {
            mediaCodecUsable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
            return mediaCodecUsable;
        }		
	}
	
	public static IVideoDecoder selectDecoder(int decodeCache, IVideoDecoder.IOnVideoDecodeCallBack onVideoDecodeCallBack){
		IVideoDecoder decoder = null;
		if(useMediaCodecDecoder && isMediaCodecUsable()){
			MediaCodecDecoder mediacodecdecoder = new MediaCodecDecoder(); 
			if(mediacodecdecoder.inited()){
				mediacodecdecoder.addDecodeCallback(onVideoDecodeCallBack);
				decoder = mediacodecdecoder;
			}else{
				// A failed constructor leaves the decoder uninitialised, so this close() does
				// nothing.
				mediacodecdecoder.close();
			}
		}
		if(decoder == null){
			decoder = new VideoDecoder(onVideoDecodeCallBack, decodeCache);
		}
		return decoder;
	}
	
	public static IVideoEncoder selectEncoder(){
	    IVideoEncoder encoder = null;
	    if(useMediaCodecEncoder && isMediaCodecUsable()){
            MediaCodecEncoder mediacodecencoder = new MediaCodecEncoder(); 
            // Probes with 320x240 at 100000 bps and 10 fps.
            mediacodecencoder.open(0, 320, 240, 320, 240, 100000, 10);
            if(mediacodecencoder.inited()){
                encoder = mediacodecencoder;
            }
            // Runs in both cases, so the codec is released until the caller opens the encoder
            // again.
            mediacodecencoder.close();
	    }
	    if(encoder == null){
	        encoder = new VideoEncoder();
	    }
	    return encoder;
	}
}
