/*
 * Parses a P2P ping reply and ignores replies that carry this client's own uid. For other replies
 * it logs each hop's ip, port and value, and logs their sum as the round-trip time, tagged with
 * whether the reply arrived over TCP or UDP.
 */
package com.duowan.mobile.protocol.handlers;

import com.duowan.mobile.env.Env;
import com.duowan.mobile.protocol.IVProtoDataHandler;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.media.MediaProto;
import com.duowan.mobile.xiaomi.utils.Utils;

import java.nio.ByteBuffer;

public class P2PPing3Handler implements IVProtoDataHandler {

	private static final String TAG = P2PPing3Handler.class.getSimpleName();

	@Override
	public void onData(ByteBuffer data, boolean fromTCP) {
		MediaProto.P2pPing3 res = new MediaProto.P2pPing3();
		byte[] bytes = Utils.toBytes(data);
		// Data that fails to parse is dropped without a log.
		if (res.parse(bytes)) {
			if (res.uid != Env.videoId().uid) {
				int total = 0;
				String from = "UDP";
				if (fromTCP) {
					from = "TCP";
				}
				for (int i = 0; i < res.values.length; i++) {
					total += res.values[i];

					// low 4 bytes hold the port, high 4 bytes the ip
					long hopId = res.hopIds[i];
					// Bytes are taken least significant first from each 32-bit half before
					// byte4ToInt combines them.
					byte[] portBytes = { (byte) ((hopId & 0xFFL)),
							(byte) (((hopId >> 8) & 0xFFL)),
							(byte) (((hopId >> 16) & 0xFFL)),
							(byte) (((hopId >> 24) & 0xFFL)) };
					byte[] ipBytes = { (byte) (((hopId >> 32) & 0xFFL)),
							(byte) (((hopId >> 40) & 0xFFL)),
							(byte) (((hopId >> 48) & 0xFFL)),
							(byte) (((hopId >> 56) & 0xFFL)) };

					int ip = Utils.byte4ToInt(ipBytes);
					int port = Utils.byte4ToInt(portBytes);

					Log.d(TAG, "ID" + i + " ip " + Utils.getIpString(ip)
							+ " port " + port + " value " + res.values[i]);
				}

				// A sum above 10000 or below 0 is logged as an error; values of 3000, 4000 and
				// 5000 sum to 12000 and take this branch.
				if (total > 10000 || total < 0) {
					Log.e(TAG, "P2pPing3 ERROR!!! from " + from + " cursid:"
							+ res.cursid + " uid:" + res.uid + " serial:"
							+ res.serial + " rtt:" + total);
				} else {
					Log.d(TAG, "P2pPing3 from " + from + " cursid:" + res.cursid
							+ " uid:" + res.uid + " serial:" + res.serial
							+ " rtt:" + total);
				}
			} else {
				Log.e(TAG, "P2pPing3 echo from myself, ignore");
			}
		}
	}

}
