/*
 * Cuts one encoded video frame into sequenced packets and sends them through a
 * forward-error-correction generator. splitVideoAndSend sizes packets from the encoder's current
 * code rate, asks the generator how many packets to use, and fills each one from the frame payload
 * through a shared byte cache. It hands the generator's send array to sendData both before and
 * after adding the packets. The packet sequence and the sent-packet count persist across frames in
 * this instance.
 */
package com.duowan.mobile.protocol;

import com.duowan.mobile.codec.VideoFrame;
import com.duowan.mobile.env.Env;
import com.duowan.mobile.env.PlaybackTime;
import com.duowan.mobile.fec.FecGenerator;
import com.duowan.mobile.util.Log;

public class VideoFrameSplitter {
	public static final int MAX_FRAME_SIZE = 1024;
	private int mPackSeq = 0;
	private int mPacketSendNum = 0;
	private byte[] mByteCache = new byte[MAX_FRAME_SIZE];

	/**
	 * Sequence numbers step by 2 and restart at 0 once they would pass 0xFFFF, so 0xFFFE is
	 * followed by 0.
	 */
	private static int nextPackSeq(int seq) {
		int next = seq + 2;
		if (next > 0xFFFF) {
			// wrap seq
			return 0;
		} else {
			return next;
		}
	}

	/**
	 * Lower code rates get smaller packets; for example, 8000 falls in the second band and gives
	 * 128 bytes, and anything above 100000 keeps 1024.
	 */
	private int getPacketSize(int codeRate) {
		int pktSize = MAX_FRAME_SIZE;
		if (codeRate <= 5000) {
			pktSize = 64;
		} else if (codeRate <= 10000) {
			pktSize = 128;
		} else if (codeRate <= 50000) {
			pktSize = 256;
		} else if (codeRate <= 100000) {
			pktSize = 512;
		}
		return pktSize;
	}

	public int getPacketSendNum() {
		return mPacketSendNum;
	}

	/**
	 * Loopback packets go to the dummy user and are not counted in mPacketSendNum.
	 */
	private void sendData(PPackVideoStreamData dt) {
		if (Env.isLoopback()) {
			PlaybackTime.DUMMY_TABLE.record(Env.DUMMY_USER.uid(), 0, 20);
			Env.DUMMY_USER.pushVideo(dt.data);
		} else {
			Env.videoClient().queueVideo(dt);
			mPacketSendNum++;
		}
	}

	public final void splitVideoAndSend(byte ssrc, VideoFrame frame) {
		// The extra 4 bytes match the first packet's smaller payload: a 1000-byte payload with
		// 128-byte packets gives 1004 bytes and 8 slices.
		int payloadLen = frame.payload.limit() + 4;
		int pktSize = getPacketSize(Env.videoEncoder().getCodeRate());
		int slices = payloadLen / pktSize;
		if (payloadLen % pktSize != 0) {
			slices++;
		}

		frame.frameIsRefInterleave = false;
		if (frame.codecType == 0
				&& frame.payload.get(0) == 0 && frame.payload.get(1) == 0
				&& frame.payload.get(2) == 0 && frame.payload.get(3) == 1
				&& frame.payload.get(4) == 0x21) {
			frame.frameIsRefInterleave = true;
		}
		FecGenerator fecGenerator = Env.videoClient().getFecGenerator();
		if (fecGenerator == null) {
			Log.w("yy-videoencoder", "video sdk already stopped, ignore encoded frame.");
			return;
		}
		fecGenerator.setFecEnv(ssrc, frame);
		fecGenerator.clearCached();
		if (fecGenerator.getSendArraySize() > 0) {
			for (int i = 0; i < fecGenerator.getSendArraySize(); i++) {
				sendData(fecGenerator.mSendPackets[i]);
			}
		}

		int packNum = fecGenerator.getPacketNumber(slices);
		// With 8 packets, 1004 / 8 = 125 is bumped to 126, so the first packet carries 122 bytes,
		// the six middle ones carry 126 each, and the last takes the remaining 122.
		int sizePerPack = payloadLen / packNum;
		if (packNum > 1 && sizePerPack < pktSize)
			sizePerPack++; // make sure that the whole data is split into packNum packets

		byte segIndex = 0;
		for (int i = 0; i < packNum; i++) {
			mPackSeq = nextPackSeq(mPackSeq);
			PPackVideoStreamData pack = new PPackVideoStreamData();
			pack.ssrc = ssrc;
			pack.setFrameType(frame.frameType);
			if (Env.videoClient().isEnableP2pPacket()) {
				pack.setFromUid(Env.videoId().uid);
			}
			pack.seq = (short) mPackSeq;
			pack.frameSeq = frame.frameSeq;
			pack.codecType = frame.codecType;

			if (frame.frameIsRefInterleave)
				pack.setInterleaveMode();

			if (packNum > 1) {
				pack.setSegmentIndex(segIndex);
				segIndex++;
				if (i == packNum - 1)
					pack.setSegmentEnd();
			}
			if (Env.videoClient().isEnableP2pPacket())
				pack.setP2PPacket();
			if (Env.sEnableCongestionControl) {
				pack.setCongestionControl();
			}

			pack.setTimestamp((int) System.currentTimeMillis());
			// the first packet carries 4 bytes less payload than the others
			if (i == 0) {
				int size = sizePerPack - 4;
				// Every read advances the payload position and must fit in the 1024-byte cache.
				frame.payload.get(mByteCache, 0, size);
				pack.data = pack.marshal(mByteCache, size, true,
						frame.timestamp);
				pack.isFrameHead = true;
			}

			else if (i == packNum - 1) {
				int leftSize = frame.payload.remaining();
				frame.payload.get(mByteCache, 0, leftSize);

				pack.data = pack.marshal(mByteCache, leftSize, false,
						frame.timestamp);
				pack.isFrameEnd = true;
			} else {
				frame.payload.get(mByteCache, 0, sizePerPack);
				pack.data = pack.marshal(mByteCache, sizePerPack, false,
						frame.timestamp);
			}
			if (packNum == 1) {
				pack.isFrameHead = true;
				pack.isFrameEnd = true;
			}
			fecGenerator.addPacket(pack);
		}

		fecGenerator.genResult();
		for (int i = 0; i < fecGenerator.getSendArraySize(); i++) {
			sendData(fecGenerator.mSendPackets[i]);
		}
	}
}
