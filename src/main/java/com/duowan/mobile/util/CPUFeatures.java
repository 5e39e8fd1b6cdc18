/*
 * Loads the native yyutil library and exposes the CPU architecture and VFP queries implemented in
 * it. The static block only logs a failed load, while init() loads again without catching.
 * getCpuArch() throws IllegalStateException until init() has completed.
 */
package com.duowan.mobile.util;

public class CPUFeatures {	
	static {
		try {
			System.loadLibrary("yyutil");
			Log.d(Log.TAG_YYMEDIA, "yyutil loaded");
		} catch (Throwable ex) {
            Log.e(Log.TAG_YYMEDIA, "failed to load yyutil ", ex);			
		} 
	}
	private static boolean sInited = false;
	
	public static void init() {	
		System.loadLibrary("yyutil");
		Log.d(Log.TAG_YYMEDIA, "yyutil loaded");
		sInited = true;
	}
	
	public static final int ARM_V7_NEON = 1;
	public static final int ARM_V7 = 2;	
	public static final int ARM = 3;
	public static int getCpuArch() {
		if (!sInited) {
			throw new IllegalStateException("CPUFeatures not inited. haven't call init()?");			
		}
		return getCpuArchitecture();
	}
	
	public static boolean isVFPSupp() {
		return isVFPSupported();
	}
	private static native int getCpuArchitecture();
	private static native boolean isVFPSupported();
	
	

}
