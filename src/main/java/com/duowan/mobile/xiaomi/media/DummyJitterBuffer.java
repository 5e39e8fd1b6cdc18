/*
 * Reorders incoming voice frames in a fixed ring keyed by sequence index and hands them to the
 * player one per getFrame call, returning zero frames while it refills. putFrame feeds the ring
 * (FrameList) and a link-loss calculator. It moves the buffer from empty to prefetching, then to
 * processing once prefetchCount frames are buffered; getFrame drops back to empty when the ring
 * runs dry. At each switch between silent and voiced frames, the prefetch depth is recomputed from
 * measured jitter, and playback either pauses to refill or surplus silent frames are marked
 * discarded. Gaps before a newly put frame are reported through IMissingPacket and retried by
 * checkResendList; ring access is locked on framelist, resend bookkeeping on its own object.
 */
package com.duowan.mobile.xiaomi.media;

import android.util.SparseArray;

import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.utils.SdkConfig;
import com.yy.mobile.audio.AudioIntefaces;

import java.util.Iterator;
import java.util.LinkedList;

public class DummyJitterBuffer implements IJitterBuffer{
	/**
	 * Length of playLossArray, which CalcuLossDistr fills from gaps in the played sequence.
	 */
	public static final int LOSS_ARRAY_SIZE = 7;
	
	private static final String TAG = "yy-mediaJB";
	
	/**
	 * Milliseconds after the first put during which frames are dropped, as long as nothing has
	 * been fetched yet.
	 */
	private static final int WAIT_TO_START_PLAY = 50;
	
	private static int JB_STATUS_PROCESSING=1;
	private static int JB_STATUS_PREFETCHING=2;
	private static int JB_STATUS_EMPTY=3;
	
	/**
	 * Number of consecutive getFrame calls with depth above descreaseToPrefetchCount before
	 * prefetchCount is lowered by one.
	 */
	private static int JB_ADJ_TICK_COUNT = 50;
	private static int JB_MIN_PREFETCH_COUNT = 3;
	private static int MAX_CAL_WINDOW_SIZE = 10;
	private static int MAX_LINK_DELAY_WINDOW = 5000;
	
	/**
	 * Ring slot count, derived from capacity in milliseconds divided by packet period.
	 */
	private int maxCount;
	/**
	 * Sequence expected next at playout; sequences step by 2, so this is the last played sequence
	 * plus 2.
	 */
	private int expectPlaySeq;
	
	private int jbStatus;
	private int adj_count;
	private int discard;
	private int lost;
	private int empty;
	
	private IMissingPacket missingPacketHandler = null;
	
	private FrameList framelist;
	private boolean firstFetch = true;	
	private int minDelay = 0;
	private int maxDelay = 0;
	/**
	 * Stays -1 until the first putFrame, which records its arrival time here.
	 */
	private long firstPutFrameTime = -1;
    /**
     * Starts true, so the first voiced frame played counts as a silent-to-voiced switch and
     * triggers a prefetch recalculation.
     */
    private boolean inSilentPlay = true;
    
    private Data data = new Data();
    
    private CalcuMediaLinkLoss linkLossCalculator = null;
   
    AudioIntefaces.IConnectionStatusRender mConnectionStatusRender;
    /**
     * Shared with FrameList.get, which also records gaps when it skips discarded slots.
     */
    public int[] playLossArray = new int[LOSS_ARRAY_SIZE];
    private boolean initPlaySeq = false;
    private int playNormalCount = 0;
    private int playSilenceDiscard= 0;
    
    
    private int mPacketPeriod = 0;              //单位ms
    private int prefetchCount = 0;
    /**
     * Latest jitter-based target depth; prefetchCount may sit above it and decays toward it in
     * getFrame.
     */
    private int descreaseToPrefetchCount = 0;
    
    public DummyJitterBuffer(int maxCapacity, int initDelay, int packetPeriod) {
    	/*
    	 * args:
    	 *		maxCapacity  最大的capacity, 超过该长度的包会被丢弃
    	 *		initDelay	初始的延时时间
    	 *		packetPeriod  每个packet的长度单位ms
    	 */
		
		this.mPacketPeriod = packetPeriod;
		
		// Example: maxCapacity 1000, packetPeriod 20 gives maxCount 51; initDelay 100 gives
		// prefetchCount 6.
		this.maxCount = maxCapacity/packetPeriod + 1;
		this.prefetchCount = initDelay/packetPeriod + 1;
		this.framelist = new FrameList(maxCount);
		linkLossCalculator = new CalcuMediaLinkLoss(MAX_LINK_DELAY_WINDOW, packetPeriod);

		minDelay = SdkConfig.instance().getJBMinDelay();
		maxDelay = SdkConfig.instance().getJBMaxDelay();
		// An out-of-range configured maximum is replaced by maxCapacity; minDelay is kept as
		// configured.
		if(maxDelay > maxCapacity || maxDelay < minDelay){
			Log.e(TAG, "MAX Jitter Prefetch config is too large or too small: maxCapacity=" + maxCapacity + ",minDelay=" + minDelay + ",maxDelay=" + maxDelay);
			maxDelay = maxCapacity;
		}
		
		// Must run after framelist is built, since reset also resets the ring.
		reset();
		
		Log.e(TAG, "[jitter]init buffer: maxCapacity=" + maxCapacity + ",initDelay=" + initDelay + ",minDelay=" + minDelay + ",packetPeriod=" + packetPeriod + ",maxDelay=" + maxDelay + ",maxCount=" + maxCount+",prefetchCount=" + this.prefetchCount);
	}
    
    @Override
	public void setMissingPacketHandler(IMissingPacket handler) {
		this.missingPacketHandler = handler;
	}
    
    @Override
    public void setConnectionStatusRender(AudioIntefaces.IConnectionStatusRender  render){
    	mConnectionStatusRender=render;
    }
    
    @Override
    public void reset() {
    	// From empty, the next successful put recomputes the prefetch depth and restarts
    	// prefetching.
    	jbStatus = JB_STATUS_EMPTY;
    	adj_count = 0;
    	
    	//不清空这些东西, 方便package loss
    	
    	framelist.reset();
    }
    
    /**
     * 收到了一个frame.
     * @return 被丢弃的frame数
     */
    @Override
	public int putFrame(VoiceFrame frame) {
    	int toRet = 0;
    	long recvTime = System.currentTimeMillis();
    	
    	if(firstPutFrameTime == -1){
    		firstPutFrameTime = recvTime;				//初始化启动时间
    	}
    	
    	// Frames arriving within WAIT_TO_START_PLAY ms of the first one are dropped without being
    	// counted anywhere.
    	if(firstFetch && (firstPutFrameTime + WAIT_TO_START_PLAY) > recvTime){   //在第一次开始播放，在WAIT_TO_START_PLAY = 50内的数据，会被丢掉
    		return 0;
    	}
    	
    	// Every frame that passes the startup window is reported to the link calculator, even
    	// duplicates and late frames.
    	linkLossCalculator.linkIn(frame);
    	
    	int index = AudioProfile.getIndex(frame.seq);
    	int frametype = PJMEDIA_JB_NORMAL_FRAME;
    	int putValue = 0;
    	
    	int roundIndex = index;
    	
    	boolean isLastFrame = false;
    	synchronized (framelist){
    		putValue = framelist.put_at(roundIndex, frame, frametype);
			// Frame lies past the ring's end: drop just enough head slots to fit it. Example:
			// origin 100, maxCount 51, index 160 removes 160-100-51+1 = 10 slots, making origin
			// 110 so index 160 lands in the last slot.
			while (putValue == PJ_ETOOMANY) {
				int removeNum = roundIndex - framelist.getOrigin() - maxCount + 1;
				assert(removeNum > 0);
				int discardNum = framelist.removeHead(removeNum);
				putValue = framelist.put_at(roundIndex, frame, frametype);
				
				toRet = discardNum;
				discard += discardNum;
			}
			// Read under the same lock as the put, so it reflects this frame's position before any
			// concurrent get.
			isLastFrame = framelist.isLastElem(roundIndex);
    	}

    	
		int curSize = framelist.getEffSize();

		// Besides PJ_EEXISTS, put_at returns PJMEDIA_JB_DISCARDED_FRAME for late frames, and those
		// count as discarded too.
		if (putValue == PJ_SUCCESS) {
			linkLossCalculator.addFrame(frame, isLastFrame);
		} else {
			//无论whether PJ_EEXISTS，计入discard
			toRet++;
			discard++;
		}

		if(putValue == PJ_SUCCESS){
			// First frame after an empty period: recompute the target depth before prefetching
			// starts.
			if(jbStatus == JB_STATUS_EMPTY){
				calSilencePacket();
				jbStatus = JB_STATUS_PREFETCHING;
				AudioPlayer.notPlayCount++;

			}

			//reach向上的状态切换边界,切换到processing状态
			if(jbStatus==JB_STATUS_PREFETCHING && curSize>=prefetchCount)
			{
				jbStatus=JB_STATUS_PROCESSING;
			}  
		}

		return toRet;
	}
    
    /**
     * Runs once on the first real fetch: drops the oldest frames until only prefetchCount remain.
     * For example, 9 buffered with prefetchCount 6 drops 3.
     */
    private void skipFramesForFirstFetch(){
    	//在第一次调用get的时候，会一次性去掉多于prefetchCount的包
    	int length = framelist.getEffSize();
    	while(length > this.prefetchCount){
    		Data data = new Data();
    		synchronized (framelist) {
    			framelist.get(data, true);		//Get and remove head element.
				--length;
			}
    	}
    	firstFetch = false;
    }
    
    
    //这里是一个状态机: empty和prefetching状态不能提供frame
    @Override
	public Data getFrame(int leftBytesToPlay){
    	// The same Data instance is returned on every call, so a caller must use it before calling
    	// again.
    	data.type = PJMEDIA_JB_NORMAL_FRAME;
    	data.value = null;

    	if(jbStatus ==JB_STATUS_PREFETCHING || jbStatus ==JB_STATUS_EMPTY){
    		data.setType(PJMEDIA_JB_ZERO_PREFETCH_FRAME);
    		empty ++;
    		// Resend timeouts are still checked while no frame can be played.
    		framelist.checkResendList();
    		return data;
    	}

    	if(firstFetch) {
    		skipFramesForFirstFetch();
    	}
    	
    	boolean res = false;
    	
    	synchronized (framelist) {
    		// Peeks without removing, so a silence transition can still pause playback and leave
    		// this frame at the head.
    		res = framelist.get(data, false);
		}
    	
		if(res  == true ){	    //有frame data
			
			int curSilence = 0;
			// Voiced-to-silent switch: a positive shortfall pauses to refill, while a surplus
			// marks that many leading silent frames discarded. Example: target 7 with 10 buffered
			// returns -3, so up to 3 silent frames are skipped.
			if(inSilentPlay == false && data.type==PJMEDIA_JB_NORMAL_FRAME && data.value.silence == true){
				inSilentPlay = true;
				curSilence = calSilencePacket();
				if(curSilence > 0){
					jbStatus = JB_STATUS_PREFETCHING;
					data.setType(PJMEDIA_JB_ZERO_PREFETCH_FRAME);
					framelist.checkResendList();
					return data;
				}else if(curSilence < 0){
					synchronized (framelist) {
						framelist.removeSilentPacket(Math.abs(curSilence));
					}
				}
			}
			// Silent-to-voiced switch only pauses for a shortfall; surplus frames are kept so
			// speech is not cut.
			if(inSilentPlay == true && data.type==PJMEDIA_JB_NORMAL_FRAME && data.value.silence == false){
				inSilentPlay = false;
				curSilence = calSilencePacket();
				if(curSilence > 0){
					jbStatus = JB_STATUS_PREFETCHING;
					data.setType(PJMEDIA_JB_ZERO_PREFETCH_FRAME);
					framelist.checkResendList();
					return data;
				}
			}
			
    		synchronized (framelist) {
    			// Now consume the head; the frame read is the one peeked above.
    			framelist.get(data, true);		//Get and remove head element.
			}
    		
    		if(data.type == PJMEDIA_JB_MISSING_FRAME){
    			lost ++;
    		}
    		if(data.type == PJMEDIA_JB_NORMAL_FRAME){
    			int curPlaySeq=data.value.seq;
                playNormalCount++;
                if(initPlaySeq){
                    // Example: expectPlaySeq 102 and curPlaySeq 108 means frames were skipped, and
                    // both values go to CalcuLossDistr.
                    if(curPlaySeq > expectPlaySeq){
                        CalcuLossDistr.calcuLossDistr(curPlaySeq, expectPlaySeq, playLossArray);
                    }
                    expectPlaySeq = curPlaySeq + 2;
                }
               else{
                    initPlaySeq = true;
                    expectPlaySeq=curPlaySeq + 2;
                }
    		}
    		
    		// Depth must stay above the target for more than 50 consecutive frames before
    		// prefetchCount drops by one; any frame at or below the target restarts the count.
    		if(framelist.getEffSize() > descreaseToPrefetchCount){
    			adj_count ++;
    			if(adj_count > JB_ADJ_TICK_COUNT){
    				adj_count = 0;
    				if(prefetchCount > descreaseToPrefetchCount){ //是有可能prefetch比descree小的
    					--prefetchCount;
    					Log.e(TAG, "decrease prefetchCount by 1 prefetch=" + prefetchCount);
    				}
    			}
    		}else{
    			adj_count = 0;
    		}
    		
    	}else{
    		//改为空状态
			jbStatus = JB_STATUS_EMPTY;
    		
			adj_count = 0;
			data.setType(PJMEDIA_JB_ZERO_EMPTY_FRAME);
			empty ++;
    	}

		// Called on every path; the method itself throttles to one scan per
		// CHECK_RESEND_LIST_INTERVAL ms.
		framelist.checkResendList();
		return data;
	}
    
    
    
    /**
     * The next played frame re-seeds expectPlaySeq without recording a gap; FrameList calls this
     * when it re-anchors origin.
     */
    public void resetPlayLossStat(){
    	initPlaySeq = false;
    }
    
    @Override
    public int[] getLinkLossArray(){
    	return linkLossCalculator.getLinkLossArray();
    }
    
    @Override
    public int[] getPlayLossArray(){
    	// Returns the live array, which later playback keeps updating.
    	return playLossArray;
    }
    
    @Override
    public int getPlayCount(){
    	return playNormalCount;
    }
    
    @Override
    public int getPlaySilenceDiscard(){
    	return playSilenceDiscard;
    }

    @Override
    public int size(){
    	return framelist.getEffSize();
    }

     private int calculateJitter(){
    	
    	int newJitter=linkLossCalculator.calculateJitter();
    	
    	return newJitter;
    }

    /**
     * Clamps jitter to [minDelay, maxDelay], converts it to packets plus one, and keeps at least
     * JB_MIN_PREFETCH_COUNT. Example: jitter 130, period 20 gives 130/20+1 = 7.
     */
    private int calculatePrefetchCount(int jitter){
    	int jitterPackets = jitter;
		if(jitterPackets  > maxDelay){
			jitterPackets = maxDelay;
		}else if(jitterPackets < minDelay){
			jitterPackets = minDelay;
		}
		
		jitterPackets = Math.max(jitterPackets/this.mPacketPeriod +1,JB_MIN_PREFETCH_COUNT);

		return jitterPackets;
    }
    
  //从等待到播放, 还需要缓存的包个数 (负数表示多出的包)
    private int calSilencePacket(){
		int jitter = calculateJitter();
		int expectJitterCount = calculatePrefetchCount(jitter);
 		int curJitterCount = this.framelist.getEffSize();
 		
 		this.descreaseToPrefetchCount = expectJitterCount;
 		this.prefetchCount =Math.max(expectJitterCount,this.prefetchCount);
 		
 		int ret=prefetchCount -curJitterCount;
 		
 		return ret;
    }
    

    @Override
    public int getLinkRecvAll(){
    	return linkLossCalculator.getLinkInCount();
    }
    
    @Override
    public int getLinkRecvNormal(){
    	return linkLossCalculator.getLinkNormalCount();
    }
    
    @Override
    public int getLinkRecvDup(){
    	return linkLossCalculator.getLinkDupCount();
    }

    
    /**
     * Circular buffer where slot head holds the frame at index origin, and size spans from origin
     * through the furthest frame put, including missing slots. discardedNum counts slots in that
     * span marked discarded, so the effective size excludes them.
     */
    private class FrameList {
		private static final int WAIT_TO_SEND_TIME = 10;
		private static final int MIN_TIME_OUT_INTERVAL = 20;
		private static final int minRecvSmallSeqTimes = 20;

		private static final int minRollBackSeqGap = 200;
		
    	private int maxCount = 0;
    	private VoiceFrame contents[] = null;
    	private int frameType[] = null;
    	private int head;
    	private int size;
    	/**
    	 * While invalid, the first put sees a large index with size 0 and re-anchors origin to
    	 * that frame's index.
    	 */
    	private int origin = INVALID_OFFSET;
    	private int discardedNum = 0;
    	
    	/**
    	 * Consecutive frames seen far behind origin; reaching minRecvSmallSeqTimes makes the ring
    	 * restart there.
    	 */
    	int recvSmallSeqTimes = 0;
    	
    	private class ResendVoiceInfo{
    		int seq = -1;
    		long lastResendTime = -1;
    		int resendTimes = 0;
    		boolean removed = false;
    	}
    	
    	private  Object syncResendObject = new Object();
    	/**
    	 * The list keeps request order for retry scans and the map finds entries by seq; put_at
    	 * removes an arrived frame from the map and flags it, and the list entry is dropped on the
    	 * next scan.
    	 */
    	private LinkedList<ResendVoiceInfo> resendPacketList = new LinkedList<ResendVoiceInfo>();
    	private SparseArray<ResendVoiceInfo> resendPacketMap = new SparseArray<ResendVoiceInfo>();
    	private static final int MAX_RESEND_TIMES = 3;
    	private static final int CHECK_RESEND_LIST_INTERVAL = 20;
    	private long lastCheckTime = -1;
    	
    	public  FrameList(int maxCount){
    		this.maxCount = maxCount;
    		contents = new VoiceFrame[maxCount];
    		frameType = new int[maxCount];
    		reset();
    	}
    	
    	public void reset() {
    		head = 0;
    		size = 0;
    		origin = INVALID_OFFSET;
    		this.discardedNum = 0;
    		
    		for (int i = 0; i < maxCount; i++)
    			frameType[i] = PJMEDIA_JB_MISSING_FRAME;
    	}

    	public int getEffSize(){
    		return size-discardedNum;
    	}
    	
    	public int getOrigin(){
    		return origin;
    	}
    	public boolean isLastElem(int index){
    		// True when index is the furthest slot filled so far.
    		return (index- origin +1 ==size);
    	}
    	//是否removefrom head
    	public boolean get(Data data, boolean removeFromHead) {
    		
    		if (size == 0)
    			return false;
    		
    		// Discarded slots are skipped before reading, and each one counts toward
    		// playSilenceDiscard and the play-gap statistics.
    		while(frameType[this.head] == PJMEDIA_JB_DISCARDED_FRAME){
    			int seq = contents[this.head].seq;
    			if(initPlaySeq){
    				if(seq > expectPlaySeq){
    					CalcuLossDistr.calcuLossDistr(seq, expectPlaySeq, playLossArray);
    				}
    				expectPlaySeq = seq + 2;
    			}
    			
    			playSilenceDiscard ++;
    			removeHead(1);
    		}
    		
    		if(size == 0)
    			return false;
    		
    		data.setType(frameType[this.head]);
			data.setValue(contents[this.head]);
			
			// Peek mode leaves head, origin and size untouched.
			if(removeFromHead == false){
				return true;
			}
			
			// The slot is reset to missing so a later put at this position is not treated as a
			// duplicate.
			frameType[this.head] = PJMEDIA_JB_MISSING_FRAME;
			origin += 1;
			this.head = (this.head + 1)%maxCount;
			size = size-1;
			
			return true;
    	}
    	
    	/**
    	 * Clamps to size and handles wrap-around. Example: maxCount 51, head 45, removing 10
    	 * clears slots 45..50 and then 0..3, giving head 4.
    	 */
    	public int  removeHead(int removeNum){
    		if(removeNum > size)
    			removeNum = size;
			if(removeNum != 0){
				int index = head + removeNum;
				int headRemoveNum = removeNum;
				int tailRemoveNum = 0;
				if(index > maxCount){
					headRemoveNum = maxCount - head;
					tailRemoveNum = removeNum - headRemoveNum;
				}
				for(int i = head;i < head + headRemoveNum; ++i){
					if(this.frameType[i] == PJMEDIA_JB_DISCARDED_FRAME){
						assert(this.discardedNum > 0);
						this.discardedNum--;
					}
					this.frameType[i] = PJMEDIA_JB_MISSING_FRAME;
				}
				if(tailRemoveNum != 0){
					for(int i = 0; i < tailRemoveNum; ++i){
						if(this.frameType[i] == PJMEDIA_JB_DISCARDED_FRAME){
							assert(this.discardedNum > 0);
							this.discardedNum--;
						}
						this.frameType[i] = PJMEDIA_JB_MISSING_FRAME;	
					}
				}
				origin += removeNum;
				head = (head + removeNum)%maxCount;
				size = (size - removeNum);
			}
			return removeNum;
		}
		
		/**
		 * Walks from the head and marks silent normal frames discarded, skipping missing slots,
		 * until it reaches a voiced frame or has marked silentPacketNum frames. Slots stay in the
		 * ring, and get skips them later.
		 */
		public int removeSilentPacket(int silentPacketNum){
			int count = 0;
			for(int i = 0; i < size; ++i){
				int pos = (head + i)%maxCount;
				if(count>=silentPacketNum)
					break;
				if(frameType[pos] == PJMEDIA_JB_NORMAL_FRAME && contents[pos].silence==false)
					break;
				if(frameType[pos] == PJMEDIA_JB_NORMAL_FRAME && contents[pos].silence==true){
					frameType[pos] = PJMEDIA_JB_DISCARDED_FRAME;
					discardedNum++;
					count++;
				}
			}
			return count;
		}
		
		
		
    	/**
    	 * Returns false for a seq already tracked, so put_at does not request it again; the
    	 * initial request counts as the first of MAX_RESEND_TIMES. Past 20 entries all tracking is
    	 * cleared.
    	 */
    	private boolean putToResendList(int missingPacketSeq){
    		boolean ret = true;
    		synchronized (syncResendObject) {
				int index = this.resendPacketMap.indexOfKey(missingPacketSeq);
				if(index < 0){
					
					ResendVoiceInfo resendPacketInfo = new ResendVoiceInfo();
					resendPacketInfo.lastResendTime = System.currentTimeMillis();
					resendPacketInfo.seq = missingPacketSeq;
					resendPacketInfo.resendTimes = 1;
					
					this.resendPacketMap.put(missingPacketSeq, resendPacketInfo);
					this.resendPacketList.add(resendPacketInfo);
					
					if(resendPacketMap.size() > 20){
						resendPacketMap.clear();
						resendPacketList.clear();
					}
				}
				else{
					ret = false;
				}
			}
    		return ret;
    	}
    	
    	/**
    	 * True means drop the frame. A frame less than 200 indices behind origin is simply late.
    	 * Farther behind, 20 such frames in a row make the ring restart at the newest one; any
    	 * in-range frame resets the streak.
    	 */
    	public boolean checkRecvPacketDisorder(int origIndex, VoiceFrame frame ){
    		boolean ret = false;
    		int indexBase = origIndex - origin;
    		if(indexBase < 0){		//相当于origIndex < origin
    			if((-indexBase) < minRollBackSeqGap){
    				recvSmallSeqTimes = 0;
    				return true;
    			}
    			++recvSmallSeqTimes;
    			if(recvSmallSeqTimes == minRecvSmallSeqTimes){
    				ret = false;
    				recvSmallSeqTimes = 0;
    				reset();
    				origin = origIndex;
    				resetPlayLossStat();
    			}
    			else{
    				ret = true;
    			}
    		}
    		else{
    			ret = false;
    			recvSmallSeqTimes = 0;
    		}
    		return ret;
    	}
    	
    	/**
    	 * Returns PJ_SUCCESS, PJ_ETOOMANY (caller must drop head slots and retry), PJ_EEXISTS for
    	 * a duplicate, or PJMEDIA_JB_DISCARDED_FRAME for a late or non-normal frame.
    	 */
    	public int put_at(int origIndex, VoiceFrame frame, int type) {
    		
    		if(checkRecvPacketDisorder(origIndex,frame)){
    			return PJMEDIA_JB_DISCARDED_FRAME;
    		}
    		else{
        		synchronized (syncResendObject) {
        			// An arriving frame cancels any pending resend request for its sequence.
        			if(this.resendPacketMap.indexOfKey(frame.seq)>=0){
        				this.resendPacketMap.get(frame.seq).removed = true;
        				this.resendPacketMap.remove(frame.seq);
        			}
    			}
    		}

    		int index = origIndex - origin;
    		int pos;
    		
    		// A jump over 3000 indices restarts the ring at this frame. A smaller overflow
    		// re-anchors only an empty ring; otherwise the caller must trim the head.
    		if(index >= maxCount){
    			if(index > 3000) {
    				reset();
    				origin = origIndex;
    				resetPlayLossStat();
    				index = 0;
    			} else {
    				if(this.size != 0)
    					return PJ_ETOOMANY;
    				else {
    					assert(this.discardedNum == 0);
    					origin = origIndex;
        				index = 0;
    				}
    			}
    		}

    		pos = (head + index)%maxCount;
    		
    		// Duplicated, ignore.
    		if (frameType[pos] != PJMEDIA_JB_MISSING_FRAME)
    			return PJ_EEXISTS;

    		// Override missing frame
    		frameType[pos] = type;
   			contents[pos] = frame;

   			int startNormalPos = -1;
   			// Extends size only when the frame lies beyond the current end; startNormalPos is the
   			// previous last slot, or head if the ring was empty.
   			if(origin + size <= origIndex){
   				if(size<=0)
   					startNormalPos=head;
   				else
   					startNormalPos = (head + size -1)%maxCount;
   				size = index + 1;
   			}
   			
    		//normal frame. 对前面缺失的包请求重发
   			if(type == PJMEDIA_JB_NORMAL_FRAME && startNormalPos!=-1)
   			{
   				// Walks from the previous end to the new frame, stepping seq by 2 per slot, and
   				// requests each still-missing slot. Example: end seq 100, new frame 108 requests
   				// 102, 104 and 106.
   				int packetSeq = (startNormalPos == head)?AudioProfile.getSeq(origin):contents[startNormalPos].seq;
   				while(startNormalPos!=pos){
   					if(this.frameType[startNormalPos]==PJMEDIA_JB_MISSING_FRAME && missingPacketHandler != null
   							&& putToResendList(packetSeq)){
   						missingPacketHandler.missingPacket(packetSeq);
   					}
   					startNormalPos = (startNormalPos + 1)%maxCount;
   					packetSeq += 2;
   				}
   			}

   			if(type == PJMEDIA_JB_NORMAL_FRAME){
   				if(frameType[head] != PJMEDIA_JB_MISSING_FRAME){
   					int headPakcetSeq = contents[head].seq;
   				}
    			return PJ_SUCCESS;
    		}
    		else{
    			return PJMEDIA_JB_DISCARDED_FRAME;
    		}
    	}
    	
    	/**
    	 * Runs at most once per 20 ms. It drops entries that arrived, are already behind playout,
    	 * or have used all retries, and re-requests the rest after max RTT (at least 20) plus 10
    	 * ms.
    	 */
    	public void checkResendList(){
    		long now = System.currentTimeMillis();
    		if(lastCheckTime <=0 || lastCheckTime + CHECK_RESEND_LIST_INTERVAL <= now){
    			lastCheckTime = now;
    		}
    		else{
    			return;
    		}
    		
    		// Any sequence at or below the one just before origin has already been played, so
    		// resending it is pointless.
    		int headMinus1PacketSeq = AudioProfile.getSeq(origin - 1);
    		//如果已经播放了. 就一定不会重发
    		int timeoutInterval = MIN_TIME_OUT_INTERVAL;
    		if(mConnectionStatusRender!=null){
    			timeoutInterval = mConnectionStatusRender.getMediaMaxRtt();
    			if(timeoutInterval < MIN_TIME_OUT_INTERVAL){
    				timeoutInterval = MIN_TIME_OUT_INTERVAL;
    			}
    		}
    		timeoutInterval += WAIT_TO_SEND_TIME;
    		synchronized (syncResendObject) {
    			Iterator<ResendVoiceInfo> rItr = this.resendPacketList.iterator();
    			while(rItr.hasNext()){
    				ResendVoiceInfo rInfo = rItr.next();
    				int seq = rInfo.seq;
    				if(rInfo.removed){
    					rItr.remove();
    					continue;
    				}
    				if(seq <= headMinus1PacketSeq){
    					rItr.remove();
    					this.resendPacketMap.remove(seq);
    					continue;
    				}
    				if(rInfo.resendTimes >= MAX_RESEND_TIMES){
    					rItr.remove();
    					continue;
    				}
    				if(rInfo.lastResendTime + timeoutInterval < now){
    					missingPacketHandler.missingPacket(seq);
    					rInfo.lastResendTime = now;
    					++ rInfo.resendTimes;
    					continue;
    				}
    			}
    		}
    	}
	}

}
