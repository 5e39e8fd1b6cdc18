package com.dalnebex.callteacher;

/**
 * 发布控制
 */
public class ReleaseConfig {
	/**
	 * 发布标志
	 */
	public static boolean isRelease = false;
	/**
	 * 是否开启跟踪<br>
	 */
	public static boolean isTrack = true;
}
