/*
 * Measures this process's share of total CPU time by reposting itself on a Handler every 10
 * seconds, and keeps the highest percentage seen since the last read. getCPUUsage() returns that
 * peak and clears it, and takes a sample of its own when no positive peak was recorded. The
 * previous and current CPU-time pairs are shared by run() and getCPUUsage(), so each sample starts
 * its delta where the last one ended. getMemoryUsage() reports total PSS from Debug.MemoryInfo.
 */
package com.yy.mobile.statistics;

import android.os.Debug;
import android.os.Handler;

import com.duowan.mobile.util.CPUUsage;

public class CPUMemoryStatistics implements Runnable{
	private static final int READ_CPUUSAGE_INTERVAL = 10 * 1000;
    private CPUUsage mCPUTime = new CPUUsage();

    private long maxCPUUsage = 0;

    private long mPreTotalCpuTime = 0;
    private long mPreProcCpuTime = 0;
    private long mCurTotalCpuTime = 0;
    private long mCurProcCpuTime = 0;
    
    private boolean mIsRunning = true;
    private Handler mHandler = null;

	public CPUMemoryStatistics(Handler handler) {
		mHandler = handler;
	}
	
	public void setRunningFlag(boolean running) {
		mIsRunning = running;
	}

	@Override
	public void run()
	{
        mCPUTime.updateCpuTime();
        // On the first run the baseline is seeded from the current reading, so the delta is zero
        // and usage stays 0 instead of being measured from process start.
        if (mPreTotalCpuTime == 0)
        {
        	mPreTotalCpuTime = mCPUTime.totalCpuTime;
        	mPreProcCpuTime = mCPUTime.procCpuTime;
        }
        mCurTotalCpuTime = mCPUTime.totalCpuTime;
        mCurProcCpuTime = mCPUTime.procCpuTime;
        
        long cpuUsage = 0;
        if (mCurTotalCpuTime != mPreTotalCpuTime) {
        	// Usage is process delta times 100 over total delta; for example, process time going
        	// from 50 to 80 while total goes from 1000 to 1600 gives 30*100/600 = 5.
        	cpuUsage = (mCurProcCpuTime - mPreProcCpuTime) * 100 / (mCurTotalCpuTime - mPreTotalCpuTime);
        }

        mPreTotalCpuTime = mCurTotalCpuTime;
        mPreProcCpuTime = mCurProcCpuTime;

        if (cpuUsage > maxCPUUsage) {
        	maxCPUUsage = cpuUsage;
        }

        if (mIsRunning) {
        	// Rescheduling happens only while the flag is set, so setRunningFlag(false) stops the
        	// loop after the current run.
        	mHandler.postDelayed(this, READ_CPUUSAGE_INTERVAL);
        }
	}

	public int getCPUUsage() {
		// With no positive peak since the last call, a sample is taken now from the stored
		// baseline, which also moves the baseline that run() will use next.
		if (maxCPUUsage == 0) {
			mCPUTime.updateCpuTime();
			mCurTotalCpuTime = mCPUTime.totalCpuTime;
			mCurProcCpuTime = mCPUTime.procCpuTime;
	        if (mCurTotalCpuTime != mPreTotalCpuTime) {
	        	maxCPUUsage = (int) ((mCurProcCpuTime - mPreProcCpuTime) * 100 / (mCurTotalCpuTime - mPreTotalCpuTime));
	        }

	        mPreTotalCpuTime = mCurTotalCpuTime;
	        mPreProcCpuTime = mCurProcCpuTime;
		}
		long ret = maxCPUUsage;
		// Clearing the peak makes each call report only the period since the previous call.
		maxCPUUsage = 0;
		return (int) ret;
	}
	
    public int getMemoryUsage() {
    	Debug.MemoryInfo mem = new Debug.MemoryInfo();
        Debug.getMemoryInfo(mem);
        // getTotalPss() reports the proportional set size in kilobytes.
        return mem.getTotalPss();
    }
}
