/*
 * Dispatches inbound media-transmission packets. It first reads the 22-byte transmission header
 * (sid, source, destination), then one int. If that int is 1, the rest is a P2P statistics body
 * passed to the video control with the header. Otherwise the int is taken as the length prefix of
 * an embedded p2p packet. A valid embedded packet is copied into its own buffer and routed by its
 * uri to the video client's exchange-info, exchange-ack or punch-request callback. Unknown uris
 * are logged.
 */
package com.duowan.mobile.protocol;

import com.duowan.mobile.env.Env;
import com.duowan.mobile.protocol.p2p.P2PStat;
import com.duowan.mobile.protocol.p2p.PeerExchangeInfo;
import com.duowan.mobile.protocol.p2p.PeerExchangeInfoAck;
import com.duowan.mobile.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MediaTransmissionHandler implements IVProtoDataHandler {

    @Override
    public void onData(ByteBuffer buf, boolean isTcp) {
        // unmarshall rewinds and leaves the position at 22, right after the header, so the next
        // getInt reads the first body int.
        PMediaTransmissionData data = PMediaTransmissionData.unmarshall(buf);

        int p2pCmd = buf.getInt();
        switch (p2pCmd) {
        case 1:
            P2PStat stats = new P2PStat();
            stats.unmarshall(buf);
            Env.videoControl().receiveStat(data, stats);
            break;
        default:
            // not a stat packet: the rest may be a whole p2p packet whose first int is its length
            buf.position(buf.position() - 4);
            // The packet is taken only when its length prefix equals the bytes left and covers at
            // least a 10-byte header. For example, 40 bytes left with a leading 40 is dispatched,
            // while a leading 38 is dropped without a log line.
            if (p2pCmd == buf.remaining() && p2pCmd >= HEAD_LEN) {
                ByteBuffer transPacket = ByteBuffer.allocate(buf.remaining());
                buf.order(ByteOrder.LITTLE_ENDIAN);
                // put copies every remaining byte and moves buf to its limit. The rewind then puts
                // transPacket back at offset 0, so the uri peek and the parsers see the length
                // prefix.
                transPacket.put(buf);
                transPacket.rewind();
                int uri = ProtoHeaders.peekUri(transPacket);
                Log.i("yy-biz", "p2p cmd uri=" + uri);
                switch (uri) {
                case /* P2P_peer_exchange_info_Uri */ 2:
                    PeerExchangeInfo peerInfo = new PeerExchangeInfo();
                    peerInfo.unmarshall(transPacket);
                    Env.videoClient().onExchangeInfo(peerInfo);
                    break;
                case /* P2P_peer_exchange_ack_Uri */ 3:
                    PeerExchangeInfoAck ack = new PeerExchangeInfoAck();
                    ack.unmarshall(transPacket);
                    Env.videoClient().onExchangeInfoAck(ack);
                    break;
                // The punch request goes on as the whole copied packet, header included, for the
                // client to parse.
                case IVProtoDataHandler.PP2pPunchReqForward:
                    Env.videoClient().onPunchRequest(transPacket);
                    break;
                default:
                    Log.w("yy-biz", "unrecognized media transmitted uri=" + uri);
                    break;
                }
            }
            break;
        }
    }

}
