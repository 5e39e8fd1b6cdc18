/*
 * Turns cumulative network, capture, encode and playback counters read from Env into per-interval
 * figures for two consumers: a connection stat object for the server and a separate 3-second rate
 * snapshot. refresh() runs refreshPlayStat and then refreshConStat. On every call both push
 * instantaneous samples (configured rates, queue length, wait time, RTO, jitter and assembly queue
 * lengths) into running averagers. Only calls with calcStepValue true turn counter deltas into
 * rates, publish the averages and reset the averagers. refreshConStat3s runs on its own schedule
 * with its own baselines and smoothing, and in both paths a last-time of 0 marks a first call that
 * only records baselines.
 */
package com.duowan.mobile.stat;

import com.duowan.mobile.env.Env;
import com.duowan.mobile.util.Log;

public class VideoStat {

    
    /**
     * Sample count passed to the two IntAverage smoothers that only refreshConStat3s uses.
     */
    private static final int AVG_WINDOW_SIZE = 3;
    /**
     * Counter readings from the previous calcStepValue pass of refreshConStat; per-interval values
     * are deltas against these.
     */
    private long mLastBytesRead;
    /**
     * Baselines used only by refreshConStat3s, kept apart so the two refresh schedules don't
     * disturb each other's deltas.
     */
    private long mLastBytesRead3s;
    private long mLastBytesReadFec;
    private long mLastBytesWrite;
    private long mLastBytesWrite3s;
    private long mLastBytesWriteFec;
    private int mLastCaptureFrameCount;
    private int mLastDataRecvLinkLost;
    private int mLastDataRecvLost;
    private int mLastDataRecvPlayed;
    private int mLastDataRecvRestored;
    private int mLastEncodeFrameCount;
    private int mLastPktSendNoAck;
    private PlayStat mLastPlayStat;
    /**
     * Time of the previous step calculation; 0 means there is no baseline yet, so the next step
     * only records one.
     */
    private long mLastTime;
    
    /**
     * Object returned by conStat(); its fields are overwritten in place on each step calculation.
     */
    private VideoConStat mConStatForServer;
    /**
     * Previous cumulative link-loss distribution, one slot for each of the five buckets copied per
     * step.
     */
    private int[] mLastDataRecvLinkLostDist = new int[5];
    private IntAverage sendCodeRateAvg = new IntAverage(AVG_WINDOW_SIZE);
    private IntAverage recvCodeRateAvg = new IntAverage(AVG_WINDOW_SIZE);
    
    /**
     * Counterpart of mLastTime for refreshConStat3s.
     */
    private long mLastTime3s = 0;
    private VideoConStat mConStat3s = new VideoConStat();
    
    /**
     * Collect one sample per refreshConStat call between step calculations, and are averaged and
     * reset only when calcStepValue is true.
     */
    private IntAverage2 configureFrameRate = new IntAverage2(); 
    private IntAverage2 configureCodeRate = new IntAverage2(); 
    private IntAverage2 avgSendQueueLen = new IntAverage2();
    private IntAverage2 avgRto = new IntAverage2();
    private IntAverage2 avgSendWaitTime = new IntAverage2();
    
    private PlayStat mPlayStat = new PlayStat();
    private IntAverage2 avgJitterTimeLen = new IntAverage2();
    private IntAverage2 avgJitterLen = new IntAverage2();
    private IntAverage2 avgAsmQueueLen = new IntAverage2();
    
    /**
     * Seeds the max fields with Integer.MIN_VALUE and minRto with Integer.MAX_VALUE, so readers
     * see these sentinels rather than zero until the first step calculation replaces them with
     * adapter values.
     */
    public VideoStat() {
        mConStatForServer = new VideoConStat();
        mConStatForServer.maxRto = Integer.MIN_VALUE;
        mConStatForServer.minRto = Integer.MAX_VALUE;
        mConStatForServer.maxSendQueueLen = Integer.MIN_VALUE;
        mConStatForServer.maxSendWaitTime = Integer.MIN_VALUE;
    }
    
    /**
     * Clears only the time and byte baselines. With mLastTime at 0, the next step calculation
     * skips the byte, FEC and frame rate math and just records new baselines. The packet-loss and
     * no-ack baselines are not cleared.
     */
    public void reset() {
        mLastTime = 0;
        mLastBytesWrite = 0;
        mLastBytesRead = 0;
    }
    
    public void refresh(long curTmMs, boolean calcStepValue) {
        refreshPlayStat(curTmMs, calcStepValue);
        refreshConStat(curTmMs, calcStepValue);
    }
    
    public VideoConStat conStat() {
        return mConStatForServer;
    }
    
    /**
     * Cumulative bytes written as of the last step calculation, not a rate.
     */
    public long bytesWrite() {
        return mLastBytesWrite;
    }
    
    public long bytesRead() {
        return mLastBytesRead;
    }
    
    public VideoConStat conStat3s() {
        return mConStat3s;
    }
    
    /**
     * Computes smoothed send and receive bit rates from the connection adapter's byte counters.
     * Example: 30000 new bytes written over dt = 3000 ms gives 30000*8*1000/3000 = 80000 bit/s,
     * which is pushed into sendCodeRateAvg.
     */
    public void refreshConStat3s(long curTmMs) {
        long bytesWrite = Env.CONN_STAT_ADAPTER.bytesWrite();
        long bytesRead = Env.CONN_STAT_ADAPTER.bytesRead();
        if(mLastTime3s != 0) {
            int dt = (int) (curTmMs - mLastTime3s);
            // A non-positive interval returns before the baselines are touched, so those bytes are
            // counted in the next call's interval instead.
            if(dt <= 0) {
                return;
            }
            // The step is cast to int and then multiplied as a long through 8L, so the product
            // can't overflow int. Zero or negative steps are not pushed, but the current average
            // is still republished.
            int stepBytesWrite = (int)(bytesWrite-mLastBytesWrite3s);
            if(stepBytesWrite > 0) {
                sendCodeRateAvg.push((int)(stepBytesWrite*8L*1000/dt));
            }
            mConStat3s.sendCodeRate = sendCodeRateAvg.avg();
            
            int stepBytesRead = (int)(bytesRead-mLastBytesRead3s);
            if(stepBytesRead > 0) {
                recvCodeRateAvg.push((int)(stepBytesRead*8L*1000/dt));                
            }
            mConStat3s.recvCodeRate = recvCodeRateAvg.avg();
        }
        
        // Baselines are updated on every call that gets this far, including the first, which only
        // records them.
        mLastTime3s = curTmMs;
        
        mLastBytesWrite3s = bytesWrite;
        mLastBytesRead3s = bytesRead;
    }
    
    
    /**
     * Samples on every call but fills mConStatForServer only when calcStepValue is true. Rates are
     * per second over the time since the previous step calculation: frames per second, and bits
     * per second for byte counters.
     */
    public void refreshConStat(long curTmMs, boolean calcStepValue) {
        long bytesWrite = Env.netSender().bytesWrite();
        long bytesRead = Env.netSender().bytesRead();
        long bytesFecWrite = Env.netSender().bytesVideoFec();
        // Instantaneous values pushed on each call; the step branch publishes their average over
        // all calls since the last step.
        configureFrameRate.push(Env.videoControl().getFrameRate());
        configureCodeRate.push(Env.videoControl().getCodeRate());
        avgSendQueueLen.push(Env.CONN_STAT_ADAPTER.sendQueueLen());
        avgSendWaitTime.push(Env.CONN_STAT_ADAPTER.sendWaitTime());
        avgRto.push(Env.CONN_STAT_ADAPTER.rto());
        if(calcStepValue) {
            int cameraCount = Env.videoControl().getCameraCapCount();
            int encodeCount = Env.videoControl().getEncodeCount();
            // The first step after construction or reset() only records baselines.
            if(mLastTime != 0) {
                int dt = (int) (curTmMs - mLastTime);
                long bytesStepWrite = bytesWrite - mLastBytesWrite;
                // Long arithmetic: 120000 bytes over dt = 2000 ms gives 120000*8*1000/2000 =
                // 480000 bit/s.
                mConStatForServer.sendCodeRate = (int)(bytesStepWrite*8*1000/dt);
                long bytesStepRead= bytesRead - mLastBytesRead;
                mConStatForServer.recvCodeRate = (int)(bytesStepRead*8*1000/dt);
                
                long bytesStepFecWrite = bytesFecWrite - mLastBytesWriteFec;
                mConStatForServer.sendFecCodeRate = (int) (bytesStepFecWrite * 8 * 1000 / dt);
                long bytesFecRead = Env.netSender().bytesVideoReadFec();
                long bytesStepFecRead = bytesFecRead - mLastBytesReadFec;
                mConStatForServer.recvFecCodeRate = (int) (bytesStepFecRead * 8000 / dt);
                
                int stepCameraCount = cameraCount - mLastCaptureFrameCount;
                // Integer division truncates: 29 frames over dt = 2000 gives 29*1000/2000 = 14
                // frames per second.
                mConStatForServer.captureRate = stepCameraCount * 1000 / dt;

                int stepEncodeCount = encodeCount - mLastEncodeFrameCount;
                mConStatForServer.frameRate = stepEncodeCount  * 1000 / dt;
                Log.i(Log.TAG_STAT, "bytesWrite="+bytesWrite+",bytesRead="+bytesRead+",stepBytesWrite="+bytesStepWrite+",stepBytesRead="+bytesStepRead);
            }
            mLastEncodeFrameCount = encodeCount;
            mLastCaptureFrameCount = cameraCount;
            mLastBytesWrite = bytesWrite;
            mLastBytesRead = bytesRead;
            mLastBytesWriteFec = bytesFecWrite;
            // The read-FEC counter is read again here, because the earlier reading exists only
            // inside the branch taken when mLastTime was set.
            mLastBytesReadFec = Env.netSender().bytesVideoReadFec();
            mLastTime = curTmMs;
            
            // These packet counts are copied as cumulative totals, unlike the no-ack and
            // receive-loss fields below, which are deltas since the previous step.
            mConStatForServer.pktSendTotal = Env.netSender().pktsWrite();
            mConStatForServer.pktDataSendNoDup = Env.netSender().pktsVideoWriteNoDup();
            mConStatForServer.pktDataSendAll = Env.netSender().pktsVideoWriteAll();
            mConStatForServer.pktDataSendFec = Env.netSender().pktsVideoFec();
            int pktVideoSendNoAck = Env.netSender().pktsVideoWriteNoAck();
            mConStatForServer.pktDataSendNoAck = pktVideoSendNoAck - mLastPktSendNoAck;
            mLastPktSendNoAck = pktVideoSendNoAck;
            
            mConStatForServer.avgSendQueueLen = avgSendQueueLen.avg();
            // Maximums come straight from the adapter. The wait-time maximum and the RTO max/min
            // are reset in the adapter after reading, so the next step reports a fresh window;
            // maxSendQueueLen is not reset here.
            mConStatForServer.maxSendQueueLen = Env.CONN_STAT_ADAPTER.maxSendQueueLen();
            avgSendQueueLen.reset();
            mConStatForServer.avgSendWaitTime = avgSendWaitTime.avg();
            mConStatForServer.maxSendWaitTime = Env.CONN_STAT_ADAPTER.maxSendWaitTime();
            avgSendWaitTime.reset();
            Env.CONN_STAT_ADAPTER.resetMaxSendWaitTime();
            
            
            mConStatForServer.maxRto = Env.CONN_STAT_ADAPTER.maxRto();
            mConStatForServer.minRto = Env.CONN_STAT_ADAPTER.minRto();
            mConStatForServer.avgRto = avgRto.avg();
            avgRto.reset();
            Env.CONN_STAT_ADAPTER.resetMaxMinRto();
            
            mConStatForServer.pktRecvTotal = Env.netSender().pktsRead();
            mConStatForServer.pktDataRecvNoDup = Env.netSender().pktsVideoReadNoDup();
            mConStatForServer.pktDataRecvAll = Env.netSender().pktsVideoReadAll();
            int pktRecvLost = Env.DUMMY_USER.getPlayLossPackets();
            mConStatForServer.pktDataRecvLost = pktRecvLost - mLastDataRecvLost;
            mLastDataRecvLost = pktRecvLost;
            int pktRecvExpect = Env.DUMMY_USER.getExpectPackets();
            // Played packets are derived as expected minus lost and then turned into a delta like
            // the others.
            int pktRecvPlayed = pktRecvExpect - pktRecvLost;
            mConStatForServer.pktDataRecvPlayed = pktRecvPlayed - mLastDataRecvPlayed;
            mLastDataRecvPlayed = pktRecvPlayed;
            int pktRecvRestored = Env.DUMMY_USER.getRestoredPackets();
            mConStatForServer.pktDataRecvRestored = pktRecvRestored - mLastDataRecvRestored;
            mLastDataRecvRestored = pktRecvRestored;
            // Link loss is expected packets minus packets received on the link, counted separately
            // from play loss.
            int pktRecvLinkLost = pktRecvExpect - Env.DUMMY_USER.getLinkRecvPackets();
            mConStatForServer.pktDataRecvLinkLost = pktRecvLinkLost - mLastDataRecvLinkLost;
            mLastDataRecvLinkLost = pktRecvLinkLost;
            // Expects the returned distribution to hold at least five buckets; each bucket becomes
            // a delta against the previous reading.
            int[] lossDist = Env.DUMMY_USER.getLossDist();
            for(int i=0;i<5;++i) {
                mConStatForServer.pktDataRecvLinkLostDist[i] = lossDist[i] - mLastDataRecvLinkLostDist[i];
                mLastDataRecvLinkLostDist[i] = lossDist[i];
            }
            
            mConStatForServer.configFrameRate = configureFrameRate.avg();
            mConStatForServer.configVideoCodeRate = configureCodeRate.avg();
            configureFrameRate.reset();
            configureCodeRate.reset();
        }
    }
    
    /**
     * Without a PlayStat from DUMMY_USER the call does nothing, not even sampling.
     */
    private void refreshPlayStat(long curTmMs, boolean calcStepValue) {
        PlayStat playStat = Env.DUMMY_USER.getPlayStat();
        if(playStat == null) {
            return;
        }
        avgJitterTimeLen.push(playStat.jitterTimeLen);
        avgJitterLen.push(playStat.jitterLen);
        avgAsmQueueLen.push(playStat.asmQueueLen);
        if(calcStepValue) {
            // On the first step the totals themselves are used as the interval values.
            if(mLastPlayStat != null) {
                mPlayStat.framePlayed = playStat.framePlayed - mLastPlayStat.framePlayed;
                mPlayStat.frameLost = playStat.frameLost - mLastPlayStat.frameLost;
                mPlayStat.frameDiscard = playStat.frameDiscard - mLastPlayStat.frameDiscard;
            }else {
                mPlayStat.framePlayed = playStat.framePlayed;
                mPlayStat.frameLost = playStat.frameLost;
                mPlayStat.frameDiscard = playStat.frameDiscard;
            }
            // If any delta comes out negative, as when the source counters restart below the
            // baseline, all three fields fall back to the absolute totals. Example: baseline
            // framePlayed 500 and current 20 give -480, so framePlayed becomes 20.
            if(mPlayStat.framePlayed < 0) {
                mPlayStat.framePlayed = playStat.framePlayed;
                mPlayStat.frameLost = playStat.frameLost;
                mPlayStat.frameDiscard = playStat.frameDiscard;
            }
            if(mPlayStat.frameLost < 0) {
                mPlayStat.framePlayed = playStat.framePlayed;
                mPlayStat.frameLost = playStat.frameLost;
                mPlayStat.frameDiscard = playStat.frameDiscard;
            }
            if(mPlayStat.frameDiscard < 0) {
                mPlayStat.framePlayed = playStat.framePlayed;
                mPlayStat.frameLost = playStat.frameLost;
                mPlayStat.frameDiscard = playStat.frameDiscard;
            }
            // The returned object becomes the baseline for the next step.
            mLastPlayStat = playStat;
            
            // Get stat
            mPlayStat.asmQueueLen  = avgAsmQueueLen.avg();
            mPlayStat.jitterLen = avgJitterLen.avg();
            mPlayStat.jitterTimeLen = avgJitterTimeLen.avg();
            avgAsmQueueLen.reset();
            avgJitterLen.reset();
            avgJitterTimeLen.reset();
        }
    }
    
    /**
     * Per-interval frame counts and averaged queue lengths from the last step calculation.
     */
    public PlayStat playStat() {
        return mPlayStat;
    }
    
    
}
