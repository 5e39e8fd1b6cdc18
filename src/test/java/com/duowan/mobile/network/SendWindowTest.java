/*
 * Drives SendWindow through its retransmit cycle with a fixed 20 ms RTO. A packet handed out by
 * getSend is not offered again until the RTO has passed. It is then resent with a higher send
 * count. It is released to the done callback either when an ack for its seq arrives or, after its
 * last send times out, by onInterval, which also counts it in noAckCount. Time is moved with
 * Robolectric's SystemClock.sleep.
 */
package com.duowan.mobile.network;

import static org.junit.Assert.*;

import android.os.SystemClock;

import com.duowan.mobile.codec.VideoFrame;
import com.duowan.mobile.protocol.PPackVideoStreamData;
import com.duowan.mobile.protocol.PPackVideoStreamDataAck;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendWindowTest {
    private static final int RTO = 20;

    private final ArrayList<PPackVideoStreamData> mDone = new ArrayList<PPackVideoStreamData>();
    /**
     * The first callback collects every packet the window releases, whether acked or given up. The
     * second supplies the RTO on each call.
     */
    private final SendWindow mWindow = new SendWindow(mDone::add, () -> RTO);

    private static PPackVideoStreamData pack(int seq) {
        PPackVideoStreamData p = new PPackVideoStreamData();
        p.setFrameType(VideoFrame.FRAME_P);
        p.seq = (short) seq;
        p.isFrameEnd = true;
        p.data = ByteBuffer.allocate(16);
        return p;
    }

    /**
     * Acts as the sender does: it takes the next due packet and reports it sent at the cursendTime
     * that getSend returned, so its RTO counts from then.
     */
    private ISendWindow.SendInfo send() {
        ISendWindow.SendInfo si = mWindow.getSend();
        if (si != null) {
            mWindow.updataSend(si, si.cursendTime);
        }
        return si;
    }

    @Test
    public void resendsAfterTheRtoAndReleasesThePacketOnAck() {
        PPackVideoStreamData p = pack(2);
        mWindow.addNewSend(p);
        assertSame(p, send().data);
        // Straight after a send, nothing is due until the RTO has passed.
        assertNull(send());

        // Sleeps 30 ms, past the 20 ms RTO, on the sandbox clock.
        SystemClock.sleep(RTO + 10);
        ISendWindow.SendInfo again = send();
        assertSame(p, again.data);
        // The send count is 2: the first send plus this resend.
        assertEquals(2, again.sendCount);

        PPackVideoStreamDataAck ack = new PPackVideoStreamDataAck();
        ack.seq = 2;
        mWindow.handleAck(ack);
        assertEquals(0, mWindow.size());
        assertEquals(1, mDone.size());
        assertEquals(0, mWindow.noAckCount());
    }

    @Test
    public void givesUpAfterTheLastSendTimesOut() {
        PPackVideoStreamData p = pack(4);
        mWindow.addNewSend(p);
        // The packet is offered four times, each followed by an RTO expiry, and after that getSend
        // returns nothing more.
        for (int i = 0; i < 4; i++) {
            assertSame(p, send().data);
            SystemClock.sleep(RTO + 10);
        }
        assertNull(mWindow.getSend());
        // onInterval removes the timed-out packet. The window becomes empty, the no-ack count
        // becomes 1, and the packet still reaches the done callback.
        mWindow.onInterval();
        assertEquals(0, mWindow.size());
        assertEquals(1, mWindow.noAckCount());
        assertEquals(1, mDone.size());
    }
}
