/*
 * Answers each server packet-count notification with a loss report. It parses the notification and
 * works out how many packets the server says it sent and how many this client has read since the
 * previous notification. It then writes both deltas, a truncated millisecond clock and the local
 * uid back through the net sender. The two baseline counters last between calls; reset() zeroes
 * them, so the next report counts from zero.
 */
package com.duowan.mobile.protocol;

import com.duowan.mobile.env.Env;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.media.MediaProto;
import com.duowan.mobile.xiaomi.utils.Utils;

import java.nio.ByteBuffer;

public class NotifyPkgNumHandler implements IVProtoDataHandler {

    // how many packets server has sent to me?
    private int mLastServerSendCount = 0;
    // how many packets I have recv from server?
    private int mLastClientRecvCount = 0;

    @Override
    public void onData(ByteBuffer buf, boolean isTcp) {
        MediaProto.NotifyVoicePkgNum res = new MediaProto.NotifyVoicePkgNum();
        // A notification that fails to parse is dropped and leaves both baselines unchanged.
        if (res.parse(Utils.toBytes(buf))) {

            Log.d("yy-stat", "NotifyPkgNumHandler: sendCount(" + res.sendCount + "), uid(" + (res.uid & 0x00000000ffffffffL) + ")");

            int serverSendDelta = 0;
            // A count that didn't grow gives delta 0 instead of a negative value, and still
            // becomes the new baseline. For example, last 100 and now 130 gives 30; last 500 and
            // now 20 gives 0 with baseline 20.
            if (res.sendCount > mLastServerSendCount)
                serverSendDelta = res.sendCount - mLastServerSendCount;
            mLastServerSendCount = res.sendCount;

            int clientRecvCount = Env.netSender().pktsRead();
            int clientRecvDelta = 0;
            if (clientRecvCount > mLastClientRecvCount)
                clientRecvDelta = clientRecvCount - mLastClientRecvCount;
            mLastClientRecvCount = clientRecvCount;

            // The cast keeps only the low 32 bits of the epoch milliseconds, so the value wraps
            // and can be negative.
            int time = (int) System.currentTimeMillis();
            byte[] result = MediaProto.toNotifyVoicePkgLoss(serverSendDelta, clientRecvDelta, time, Env.videoId().uid);

            Env.netSender().write(ByteBuffer.wrap(result));
        }
    }

    public void reset() {
        mLastServerSendCount = 0;
        mLastClientRecvCount = 0;
    }

}
