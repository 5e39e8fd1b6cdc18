package com.duowan.mobile.fec;

public class FecConfig {
	
	public static final byte I_M_N = 1;
	public static final byte I_CONFIG = 0xF;
	public static final byte I_M_1 = 2;
	public static final byte P_M_1 = 0x20;
	public static final byte P_M_N = 0x10;
	/**
	 * As a byte this is -16, which is the bit pattern 0xF0.
	 */
	public static final byte P_CONFIG = 0xFFFFFFF0;
	public static final int NON_FEC = 0;
	
	public byte fecCalType;
	public float fecRedundancy = 0;
	
	public void copyTo(FecConfig outFecConfig){
		outFecConfig.fecCalType = fecCalType;
		outFecConfig.fecRedundancy = fecRedundancy;
	}

}
