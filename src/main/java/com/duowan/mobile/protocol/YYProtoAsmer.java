/*
 * Turns outgoing media data and statistics into wire packets. Video frames go through a shared
 * VideoFrameSplitter with ssrc 1, while commands and stats are marshalled into newly allocated
 * direct buffers and written to the network sender.
 */
package com.duowan.mobile.protocol;

import com.duowan.mobile.codec.VideoFrame;
import com.duowan.mobile.env.Env;
import com.duowan.mobile.stat.StatToMS;
import com.duowan.mobile.util.Log;

import java.nio.ByteBuffer;

public class YYProtoAsmer {
	private VideoFrameSplitter mSplitter = new VideoFrameSplitter();

	public void asmVideo(int codecType, int frameSeq, int frameType,
			int timestamp, ByteBuffer payload) {
		byte ssrc = 1;
		VideoFrame frame = new VideoFrame(frameSeq, (byte) frameType);
		frame.timestamp = timestamp;
		frame.payload = payload;
		frame.codecType = (byte) codecType;
		mSplitter.splitVideoAndSend(ssrc, frame);
		// In loopback mode the encoder is told the send has finished right after splitting.
		if (Env.isLoopback()) {
			Env.videoEncoder().notifySendDone();
		}
	}

	public int getPacketSendNum() {
		return mSplitter.getPacketSendNum();
	}

	public void asmP2PCmd(Marshallable m, int dstUid) {
		if (m == null) {
			Log.w("yy-biz", "asmP2PCmd: null Marshallable");
			return;
		}
		// The buffer leaves 22 bytes beyond the command's own size for the transmission fields.
		ByteBuffer bb = ByteBuffer.allocateDirect(22 + m.size());
		PMediaTransmissionData trans = new PMediaTransmissionData();
		trans.sid = Env.videoId().sid;
		trans.src = Env.videoId().uid;
		trans.dst = dstUid;
		Env.netSender().write(trans.marshall(bb, m));
	}

	public void asmStatToMS(StatToMS stat) {
		if (stat == null) {
			Log.w("yy-biz", "asmStatToMS: null Marshallable");
			return;
		}
		PNotifyVideoPkgNum<StatToMS> pkt = new PNotifyVideoPkgNum<StatToMS>();
		pkt.stats = stat;
		pkt.uid = Env.videoId().uid;
		ByteBuffer bb = ByteBuffer.allocateDirect(pkt.size());
		Env.netSender().write(pkt.marshall(bb));
	}

	public void asmStatisticsToMS(StatToMS stat) {
		if (stat == null) {
			Log.w("yy-biz", "asmStatisticsToMS: null Marshallable");
			return;
		}
		RateControlStatic<StatToMS> pkt = new RateControlStatic<StatToMS>();
		pkt.stats = stat;
		// The buffer is exactly size() bytes, so marshall's limit check passes instead of
		// returning null.
		ByteBuffer bb = ByteBuffer.allocateDirect(pkt.size());
		Env.netSender().write(pkt.marshall(bb));
	}
}
