/*
 * Converts raw frames between a MediaCodec's YUV 4:2:0 layouts and YV12 (Y, then V, then U). The
 * static block sorts color formats once into an interleaved-chroma list and a separate-plane list.
 * Each conversion picks its chroma handling by which list holds the format. convertToYV12 crops a
 * decoder buffer using the crop, stride and slice-height keys, and convertFromYV12 rebuilds a YV12
 * frame in the encoder's layout, center-cropping when sizes differ.
 */
package com.duowan.mobile.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.duowan.mobile.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

@TargetApi(16)
public class ColorConversion {
	public static final ArrayList<Integer> supportedColorFormats = new ArrayList<Integer>();
	private static final ArrayList<Integer> yuv420spColorFormats = new ArrayList<Integer>();
	private static final ArrayList<Integer> yuv420pColorFormats = new ArrayList<Integer>();
	static {
		supportedColorFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar);
		supportedColorFormats.add(2141391872);
		supportedColorFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		
		supportedColorFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);//1
		supportedColorFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar);//3
		supportedColorFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar);//2
		
		// UV交叉的420
		yuv420spColorFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar);
		yuv420spColorFormats.add(2141391872);
		yuv420spColorFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		yuv420spColorFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar);//3

		// UV分离的420
		yuv420pColorFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);//1
		yuv420pColorFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar);//2
		
		
	}
	

	public static void convertToYV12(MediaFormat format, ByteBuffer inputData, ByteBuffer outputData, MediaCodec.BufferInfo bufferInfo) {
        int croppedHeight = format.getInteger("crop-bottom") + 1;
        int stride = format.getInteger("stride");
        int sliceHeight = format.getInteger("slice-height");
        int cropWidth = format.getInteger("crop-right") - format.getInteger("crop-left") + 1;
        int cropHeight = format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1;
        int colorFormat = format.getInteger("color-format");
        // Each chroma plane holds a quarter of the cropped pixels: a 640x480 crop gives 76800
        // bytes each for U and V.
        int uvSize = cropWidth * cropHeight / 4;
        
        // 取出所有的Y
        int yEndOffset = stride * format.getInteger("crop-top");
        byte[] tempY = new byte[stride];
        byte[] cropY = new byte[cropWidth];
        // Skips the rows above crop-top. Each luma row takes stride bytes, of which cropWidth
        // bytes starting at crop-left are kept.
        inputData.position(inputData.position() + yEndOffset);
        for (int y = 0;y < cropHeight;y++) {
            inputData.get(tempY);
            System.arraycopy(tempY, format.getInteger("crop-left"), cropY, 0, cropWidth);
            outputData.put(cropY);
        }
        
        // 调整position位置，取后面的UV数据
        inputData.position(inputData.position() + (sliceHeight - croppedHeight) * stride);
        
        byte[] cropU = new byte[uvSize];
        byte[] cropV = new byte[uvSize];
        int uPos = 0, vPos = 0;
        if (yuv420spColorFormats.contains(colorFormat)) {
            // 格式为UVUVUV....，U和V交叉的
        	inputData.position(inputData.position() + stride * format.getInteger("crop-top") / 2);
        	for (int i = 0;i < cropHeight / 2;i++) {
        		inputData.get(tempY);
        		// Each interleaved row holds cropWidth/2 pairs. Even columns go to cropU and odd
        		// ones to cropV, giving uvSize bytes each over cropHeight/2 rows when crop-left is
        		// even.
        		for (int j = format.getInteger("crop-left");j <= format.getInteger("crop-right");j++) {
        			// 这两个数据为UV(或VU)，最后的数据也是交叉的，所以在这里进行简单的处理
        			// 最后的数据格式为 Y前 V后 U最后
        			if (j % 2 == 0) cropU[uPos++] = tempY[j];
        			else {
        				cropV[vPos++] = tempY[j];
        			}
        		} 
        	}
        }
        else if (yuv420pColorFormats.contains(colorFormat)) {
        	// UV分割的
        } else {
            // unknown color format
        	Log.e("yy-videodecoder", "unhandled color format " + colorFormat);
 
            // fill U and V with 0x80
            Arrays.fill(cropU, (byte) 0x80);
            Arrays.fill(cropV, (byte) 0x80);
        }
        
        outputData.put(cropV);
        outputData.put(cropU);
        
       outputData.flip();
	}
	
	
	/**
	 * frameData must hold frameWidth*frameHeight*3/2 bytes in YV12 order. destBuf should start at
	 * position 0, because the planar crop path positions it absolutely.
	 */
	public static void convertFromYV12(MediaFormat format, ByteBuffer frameData,ByteBuffer destBuf, int frameWidth, int frameHeight) {
    	int encodeWidth = format.getInteger(MediaFormat.KEY_WIDTH);
    	int encodeHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
    	int colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
    	if (frameWidth != encodeWidth || frameHeight != encodeHeight) {
    		// Crop the frame from center.
    		// Y = [0 .. width * height - 1]
    		// V = [width * height, width * height * 5 / 4 - 1]
    		// U = [width * height * 5 / 4, width * height * 3 / 2 - 1]
    		int startY = ((frameHeight - encodeHeight) / 4) * 2;
    		int startX = ((frameWidth - encodeWidth) / 4) * 2;
    		
    		// Crop Y plane
			byte[] temp = new byte[frameWidth * frameHeight];
			frameData.position(0);
			frameData.get(temp);
			byte[] output = new byte[encodeWidth];
			for (int i = 0;i < encodeHeight;i++) {
				System.arraycopy(temp, (startY + i) * frameWidth + startX, output, 0, encodeWidth);
				destBuf.put(output);
			}
			
			if (yuv420spColorFormats.contains(colorFormat)) {
				// Set UV
				temp = new byte[frameWidth * frameHeight / 2];
				byte[] newUV = new byte[encodeWidth * encodeHeight / 2];
				frameData.get(temp);
				int pos = 0;
				for (int i = 0;i < encodeHeight / 2;i++) {
					// Both chroma planes are frameWidth/2 wide. uPos indexes the first plane (V in
					// YV12) and vPos the same spot in the second (U). The inner loop writes the
					// second plane's byte first, so the output pairs run U,V.
					int uPos = (startY / 2 + i) * frameWidth / 2 + startX / 2;
					int vPos = uPos + (frameWidth * frameHeight / 4);
					for (int j = 0;j < encodeWidth / 2;j++) {
						newUV[pos++] = temp[vPos++];
						newUV[pos++] = temp[uPos++];
					}
				}
				destBuf.put(newUV);
			} else if (yuv420pColorFormats.contains(colorFormat)) {
				// Set V
				temp = new byte[frameWidth * frameHeight / 4];
				byte[] newUV = new byte[encodeWidth * encodeHeight / 4];
				frameData.get(temp);
				for (int i = 0;i < encodeHeight / 2;i++) {
					System.arraycopy(temp, (startY / 2 + i) * frameWidth / 2 + startX / 2, newUV, i * encodeWidth / 2, encodeWidth / 2);
				}
				// Planes are written by absolute position: V first at
				// encodeWidth*encodeHeight*5/4, then U at encodeWidth*encodeHeight, giving Y,U,V.
				// For 320x240 these offsets are 96000 and 76800.
				destBuf.position(encodeWidth * encodeHeight * 5 / 4);
				destBuf.put(newUV);
				
				// Set U
				frameData.get(temp);
				for (int i = 0;i < encodeHeight / 2;i++) {
					System.arraycopy(temp, (startY / 2 + i) * frameWidth / 2 + startX / 2, newUV, i * encodeWidth / 2, encodeWidth / 2);
				}
				destBuf.position(encodeWidth * encodeHeight);
				destBuf.put(newUV);
				// Moves to the end of the frame (115200 for 320x240) so flip() sets the limit to
				// the whole frame.
				destBuf.position(encodeWidth * encodeHeight * 3 / 2);
			} else {
				// In this case only the Y plane has been written, so the flipped buffer holds just
				// luma.
				Log.e("yy-videoencoder", "unhandled color format " + colorFormat);
			}
			
			destBuf.flip();
    		
    	} else {
    		// Put Y
    		frameData.limit(frameWidth * frameHeight);
    		frameData.position(0);
    		destBuf.put(frameData);
    		
    		// Change UV order
    		frameData.position(frameWidth * frameHeight);
    		frameData.limit(frameWidth * frameHeight * 3 / 2);
    		
    		if (yuv420spColorFormats.contains(colorFormat)) {
    			// Swap U and V, U first
    			byte[] temp = new byte[frameWidth * frameHeight / 2];
    			byte[] newUV = new byte[frameWidth * frameHeight / 2];
    			frameData.get(temp);
    			int pos = 0;
    			// i runs over one quarter-plane: the byte from the second plane (U) goes first,
    			// then the byte from the first plane (V).
    			for (int i = 0;i < frameWidth * frameHeight / 4;i++) {
    				// U
    				newUV[pos++] = temp[frameWidth * frameHeight / 4 + i];
    				
    				// V
    				newUV[pos++] = temp[i];
    			}
    			destBuf.put(newUV);
    		} else if (yuv420pColorFormats.contains(colorFormat)) {
    			byte[] temp = new byte[frameWidth * frameHeight / 4];
    			// Once the V plane has been read, the bytes left up to the limit are exactly the U
    			// plane, so putting frameData writes U before V.
    			frameData.get(temp);
    			// Put U
    			destBuf.put(frameData);
    			
    			// Put V
    			destBuf.put(temp);
    		} else {
    			Log.e("yy-videoencoder", "unhandled color format " + colorFormat);
    		}
    		
    		destBuf.flip();
    	}
    }

}
