/*
 * Finds, lazily and once, the device's AVC codecs and an encoder color format that ColorConversion
 * can handle. Each synchronized getter runs init on first use. init walks every codec and skips
 * names starting with OMX.google and codecs lacking video/avc. It overwrites the encoder or
 * decoder name on each match, so the last match in the list wins, and names stay null when nothing
 * matches.
 */
package com.duowan.mobile.codec;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.Arrays;

/**
 * 获取MediaCodec相关的属性
 */
@TargetApi(16)
public class MediaCodecConfig {
	public static final int MAX_WIDTH = 640;
	public static final int MAX_HEIGHT = 480;
	public static final String TYPE = "video/avc";
	
	private static String encoderName = null;
	private static int encoderColorFormat = -1;
	private static String decoderName = null;
	private static boolean inited = false;
	
	public synchronized static String getEncoderName() {
		if (!inited) { init(); }
		return encoderName;
	}
	
	public synchronized static String getDecoderName() {
		if (!inited) { init(); }
		return decoderName;
	}
    
    public synchronized static int getEncoderColorFormat() {
    	if (!inited) { init(); }
        return encoderColorFormat;
    }
	
	private static void init() {
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            String codecName = info.getName();
            boolean isEncoder = info.isEncoder();
            
            // 过滤Google的MediaCodec
            if (codecName.startsWith("OMX.google")) continue;
            
            // 判断是否支持当前Type
            boolean typeSupported = Arrays.asList(info.getSupportedTypes()).contains(TYPE);
            if (!typeSupported) continue;
            
            if (isEncoder) {
                encoderName = info.getName();
                
                // 寻找是否支持的colorFormat
                encoderColorFormat = -1;
                int[] colorFormats = info.getCapabilitiesForType(TYPE).colorFormats;
                for (int colorFormat : colorFormats) {
                    // Takes the first match in the codec's own list order, not in
                    // supportedColorFormats order.
                    if (ColorConversion.supportedColorFormats.contains(colorFormat)) {
                        encoderColorFormat = colorFormat;
                        break;
                    }
                }
            } else {
                decoderName = info.getName();
            }
        }
        inited = true;
	}
}
