/*
 * A Runnable whose run does nothing, so running it has no effect.
 */
package com.calvovel.im.common.handler;

public class CaptureThread implements Runnable{

	@Override
	public void run() {
	}	
}
