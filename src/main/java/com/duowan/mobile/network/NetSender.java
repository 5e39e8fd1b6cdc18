package com.duowan.mobile.network;

import com.duowan.mobile.mem.IAllocator;
import com.duowan.mobile.protocol.PPackVideoStreamData;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * One link to a media server or peer: raw reads and writes, the beats that keep it alive, its
 * traffic counters and the video send queue. ChooseConn.EMPTY_SENDER is the null object of it.
 */
public interface NetSender {
    void setBlockingMode(boolean blocking);

    boolean isBlocking();

    /**
     * Opens the link; false if that failed.
     */
    boolean prepare();

    boolean write(ByteBuffer p);

    /**
     * One packet, or null on failure or timeout.
     */
    ByteBuffer read();

    void close();

    boolean isTcp();

    InetSocketAddress address();

    void enableHeartBeat(boolean enable);

    void enableCheckBeat(boolean enable);

    void enableP2PBeat(boolean enable);

    boolean checkBeat();

    int rttMS();

    int rttRS();

    int ulRecv();

    int ulSend();

    long bytesRead();

    long bytesWrite();

    int pktsRead();

    int pktsWrite();

    int rto();

    int minRto();

    int maxRto();

    void resetMaxMinRto();

    int pktsVideoReadAll();

    int pktsVideoWriteAll();

    int pktsVideoReadNoDup();

    int pktsVideoWriteNoDup();

    int pktsVideoWriteNoAck();

    int pktsVideoFec();

    long bytesVideoReadFec();

    long bytesVideoFec();

    long pktsVideoWriteBytesNoDup();

    long bytesVideoWriteAll();

    int maxSendQueueLen();

    int sendQueueLen();

    int maxSendWaitTime();

    int sendWaitTime();

    void resetMaxSendWaitTime();

    IAllocator sendBufAllocator();

    void setSendWindowSizeInFrame(int s);

    int queueEmptySize();

    boolean queueVideo(PPackVideoStreamData p);

    void clearQueue();
}
