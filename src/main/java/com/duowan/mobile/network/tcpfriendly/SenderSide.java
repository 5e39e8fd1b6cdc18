/*
 * Keeps a sender's round-trip estimates and two send rates, x and x_inst, and adjusts them from
 * acks, loss-rate feedback and feedback timeouts. onAck and onFeedback stamp t_now before the
 * calculations that read it, so calculateRtt and calculateSendRate depend on it being current.
 * notifyPacketSend arms a no-feedback timer on the first packet while sendBytes is zero.
 * onFeedback disarms that timer once the receiver's sequence catches up, and checkExpired, when
 * polled, calls onFeedbackTimeout to cut the rates. sendBytes doubles as the armed flag shared by
 * these paths.
 */
package com.duowan.mobile.network.tcpfriendly;

import com.duowan.mobile.env.Env;
import com.duowan.mobile.util.Log;

public class SenderSide {
	
	private static int MIN_SEND_RATE = 125;//最小发送速率
    
    int    r = 1000;                        //单位：ms
    int 	p;                              //丢包率
    int    t_rto = -1;                     //重发时间,单位ms        
    int r_sqmean = -1;                     //smoothed sqrt of rtt
    int r_sample = -1;                     //本次周期rtt的采样值

    int x_calc = -1;                       //吞吐量反馈算，
    int x = -1;                            //发送速率
    int x_inst  = -1;   //真正用来换算包延时的计算速度
    int s = -1;                            //发包大小
    int b = 1;                             //收到多少个包才ack一次
    long  tld = -1;                        //上次调整速率的时间
    long t_now = -1;
    int expire_nofeedback = -1;            //多久没反馈就算过期
    int t_ipi = 0;                         //收到feedback后，统计出来，该多久发一次包
    long t_startCheckExpire = -1;             //开始计算超时时间
    int t_lastSeq = 0; /*开始计时时的发包序号*/
    boolean firstFeedback = true;
    private int sendBytes = 0;                                  //有发送数据才会去检测超时
    SendWindowTcpFriendly mSendWindow;
    
    public SenderSide(SendWindowTcpFriendly sendWindow) {
    	mSendWindow = sendWindow;
    }
    
    public void initParam(int x, int x_inst) {
        /**做一次rate和inst_rate之间的转化**/
        this.x = x/8;
        this.x_inst = x_inst/8;
        Log.i("yy-tcpsend", "senderside initParam x="+this.x + ",x_inst="+this.x_inst);
    }
    
    /**计算平均的rtt和均方rtt**/
    void calculateRtt(long t_recvdata, int t_delay) {
        // r_sample is the time since t_recvdata, measured against the t_now set by onAck, minus
        // the peer's reported delay t_delay.
        r_sample = (int)(t_now-t_recvdata)-t_delay;
        
        if (firstFeedback) {
            r = r_sample;
            r_sqmean = (int)Math.sqrt(r_sample);
            firstFeedback = false;
        } else {
            // Exponential smoothing with weight 1/10 on the new sample: r=100 and r_sample=200
            // give r=(900+200)/10=110. r_sqmean smooths the integer square root in the same way.
            r = (9*r+r_sample)/10;
            r_sqmean = (9*r_sqmean + (int)Math.sqrt(r_sample))/10;
        }
        
        // Keeps r nonzero because calculateSendRate and getNoFeedbackExpireTime divide by it.
        if (r == 0) {
        	r = 10;
        }
        t_rto = 4*r;
    }
    
    /**重新计算发送速率x{@link SenderSide#x}  x_calc{@link SenderSide#x_calc} x_inst{@link SenderSide#x_inst}**/
    void calculateSendRate() {
    	if (p > 0) {
            // Loss-driven rate: s=1000, r=100 and a table factor of 0.02 give 1000000/2=500000.
            x_calc = (int)((s * 1000) / (r * Utils.lookupFp(p)));
            x = Math.max(x_calc, MIN_SEND_RATE);
            
            int setCodeRate = Env.videoControl().getSendRate()/4;
            // Scales x by the smoothed root RTT over the current one, so a sample above the
            // average lowers x_inst. The result is then capped at a quarter of the video send rate
            // and floored at MIN_SEND_RATE.
            x_inst = (int) (x*r_sqmean/Math.sqrt(r_sample));
            x_inst = Math.min(x_inst, setCodeRate);
            x_inst = Math.max(x_inst, MIN_SEND_RATE);
    		
        } else if(tld +r <= t_now || tld == -1){
        	/*取允许阔大的发送速率*/
        	int org_x = x;
        	// With no loss, growth happens at most once per r ms, or on the first call when tld is
        	// -1. For example x=2000, s=1000 and r=100 become max(3500, 10000)=10000, which is
        	// then capped at 3/16 of the video send rate.
        	int setCodeRate = Env.videoControl().getSendRate()*3/16;
    		x = Math.max(x + 1500, s*1000/r);
        	x = Math.min(x, setCodeRate); 
            x_inst = Math.max(x, MIN_SEND_RATE);
            // Records when the rate was last raised, which gates the next increase.
            tld = t_now;
            Log.d("yy-tcpsend", "calculateSendRate org_x="+org_x + ",x="+x+",x_inst="+x_inst+",setCodeRate="+setCodeRate);
        }
    }
    
    void onAck(long t_recvdata,int t_delay) {
        t_now = System.currentTimeMillis();
        
        calculateRtt(t_recvdata,t_delay);
        Log.d("yy-tcpsend", "calculate rtt, r="+r+",r_sample="+r_sample+",r_sqmean="+r_sqmean);
    }
    
    /**
     * 计算发送速率{@link SenderSide#calculateSendRate()}**/
    void onFeedback(int recvSeq,int recvData,int data_loss_rate) {
    	t_now = System.currentTimeMillis();

        if (firstFeedback) {
            firstFeedback = false;
        }
        
        p = data_loss_rate;
        this.calculateSendRate();
    	/**上次发包序号与 最后接收到的序号相减，看还有多少包没有反馈。如果小于1000个包（连续多个feedback都没来），
    	 * 就停止超时检查，否则继续检查**/
        if ( sendBytes > 0 && ((recvSeq- t_lastSeq + 65536) & 0xffff)<1000){
        	// The check is the distance from the first sequence of this timed burst to recvSeq,
        	// modulo 65536. With t_lastSeq=65530 and recvSeq=5 it is 11, below 1000, so the timer
        	// stops. A recvSeq behind t_lastSeq wraps to near 65535 and keeps the timer running.
        	sendBytes = 0;
            Log.d("yy-tcpsend", "stop timer: expire time t_startCheckExpire="+t_startCheckExpire+",expire_nofeedback="+expire_nofeedback+",t_lastSeq="+t_lastSeq+",recvSeq="+recvSeq );
        }    
    }
    
    void onFeedbackTimeout() {
    	// Restarting the check time before the early return stops checkExpired from firing again
    	// until another expire_nofeedback has passed.
    	t_startCheckExpire = System.currentTimeMillis();
    	if (sendBytes == 0) {
    		return;
    	}
        
        if (firstFeedback) {
        	/**还没发反馈、减半sendrate和inst rate**/
            x = Math.max(x / 2, MIN_SEND_RATE);
            x_inst = x;
        } else {
            // With loss, the halved x_calc drives x. Without loss, x never drops below one packet
            // per r, that is s*1000/r.
            if(p > 0) {
                x_calc /= 2;
                x = Math.max(x_calc, MIN_SEND_RATE);
            } else {
                x = Math.max(x/2, s*1000/r);
            }
            x_inst = (int)(x*r_sqmean/Math.sqrt(r_sample));
            x_inst = Math.max(x_inst, MIN_SEND_RATE);
            dumpParams();
        }
        Log.e("yy-tcpsend", "reset expire time t_startCheckExpire="+t_startCheckExpire+",expire_nofeedback="+expire_nofeedback);
        
        // Disarms the timer so the next notifyPacketSend re-arms it with a fresh expiry.
        sendBytes = 0;
    }
    
    void dumpParams() {
        Log.d("yy-tcpsend", new StringBuilder().append("p=").append(p)
        		.append(",fp=").append(p <= 0 ? 0 : Utils.lookupFp(p))
        		.append(",r=").append(r)
        		.append(",r_sample=").append(r_sample)
        		.append(",r_sqmean=").append(r_sqmean)
        		.append(",s=").append(s)
        		.append(",x=").append(x)
        		.append(",x_calc=").append(x_calc)
        		.append(",x_inst=").append(x_inst)
        		.append(",t_ipi=").append(t_ipi).toString());
    }
    
    void checkExpired() {
    	// expire_nofeedback is set in notifyPacketSend, and t_startCheckExpire stays -1 until the
    	// first packet is sent.
    	if (t_startCheckExpire != -1 && (t_startCheckExpire + expire_nofeedback) < System.currentTimeMillis()) {
    		Log.d("yy-tcpsend", "sender expired_nofeedback, expire_feedback="+expire_nofeedback);
    		onFeedbackTimeout();/**发送速率减半**/
    	}
    }
    
    int getNoFeedbackExpireTime() {
        if (firstFeedback) {
            // This is the time for two packets at x_inst: s=1000 and x_inst=10000 give 200 ms.
            return s*2000/x_inst; /*获取的x_inst比较合理 TODO 帧开始的时候发送速率是否很大? */
        } else {
        	// In congestion mode 1, or with zero loss, the window is two RTTs. With loss it is at
        	// least four RTTs.
        	if(Env.sCongestionMode == 1) {
        		return r*2;
        	}
            if ( p == 0) {
            	return r*2;
            } else {
                return Math.max(r*4, s*2000/x_inst);
            }
        }
    }
    
    void notifyPacketSend(int seq,int data_length) {
        
        // Only the first packet after the timer was cleared records the start time, expiry and
        // starting sequence. Later packets only add their length.
        if (sendBytes == 0) {
            t_startCheckExpire = System.currentTimeMillis();
            expire_nofeedback = getNoFeedbackExpireTime();
            
            t_lastSeq = seq;
            
            Log.d("yy-tcpsend", "start timer: expire time t_startCheckExpire="+t_startCheckExpire+",expire_nofeedback="+
                    expire_nofeedback+",t_lastSeq="+seq);
        }
        
        sendBytes += data_length;
    }

}
