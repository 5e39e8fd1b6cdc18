/*
 * Holds one compile-time boolean constant, YY_VIDEO, set to true.
 */
package com.duowan.mobile.yysimclient;

public final class FeatureOptions {
	
	static public final boolean YY_VIDEO = true;
	
}
