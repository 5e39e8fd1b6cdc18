/*
 * Groups constants in nested classes; only FileContants has members, pieces of a multipart HTTP
 * body plus a mutable upload-time string.
 */
package com.calvovel.im.common;

/**
 * 常数类
 */
public class Contants {

	/**
	 * IM连接常数
	 * 
	 *
	 */
	public final static class ImConnContants {

	}
	
	
	public final static class FileContants {
		
		/**
		 * 上传时间
		 */
		public static String UPLOAD_TIME = "";
		
		
		/**
		 * 上传使用的参数
		 */
		public static final String END = "\r\n";
		
		public static final String HYPHENS = "--";
	    
	    public static final String BOUNDARY = "******";
	    
	    /**
	     * Spells out HYPHENS + BOUNDARY + HYPHENS + END, giving "--******--\r\n".
	     */
	    public static final String ENDLINE = HYPHENS + "******" + HYPHENS + END;
	    
	}
	
	
}
