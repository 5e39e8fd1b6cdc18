/*
 * Base for delayed tasks: the deadline is fixed at construction as a System.nanoTime value,
 * getDelay reports what remains, and compareTo orders tasks so the earlier deadline sorts first,
 * with onTimeout left to subclasses.
 */
package com.yy.mobile.network;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * 定义了可以支持加入到定时任务队列中的任务，都要继承这个类，使其具有获取间隔时间的能力
 */
public abstract class TimerTask implements Delayed {
	protected long mTimeoutNanoTime;
	
	/**
	 * @param timeoutMs 多久后超时
	 */
	public TimerTask(long timeoutMs) {
		mTimeoutNanoTime = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
	}
	
	/**
	 * 到超时还有多久，以unit为单位返回
	 * @param unit 表示返回值的单位
	 */
	@Override
	public long getDelay(TimeUnit unit) {
		// Turns negative once the deadline has passed.
		return unit.convert(mTimeoutNanoTime - System.nanoTime(), TimeUnit.NANOSECONDS);
	}

	@Override
	public int compareTo(Delayed another) {
		// myDelay holds the other task's delay; the result is positive when this task expires
		// later.
		long myDelay = another.getDelay(TimeUnit.NANOSECONDS);
		long hisDelay = this.getDelay(TimeUnit.NANOSECONDS);
		return (myDelay < hisDelay) ? 1 : ((myDelay == hisDelay) ? 0 : -1);
	} 
	
	public abstract void onTimeout();
}
