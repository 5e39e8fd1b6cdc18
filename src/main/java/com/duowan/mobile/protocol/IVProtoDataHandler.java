/*
 * Holds the shared wire constants and the receive contract for packet handlers. HEAD_LEN is the
 * common header that the packet classes here write: a 4-byte length, a 4-byte uri and a 2-byte
 * status. The int constants are command uris put in the uri slot, and RES_SUCCESS is the status
 * that outgoing packets carry. Implementations get each inbound packet through onData, together
 * with whether it came over TCP.
 */
package com.duowan.mobile.protocol;

import java.nio.ByteBuffer;

public interface IVProtoDataHandler {

    /**
     * 4 + 4 + 2 = 10; the unmarshal methods set the buffer position here to reach the body.
     */
    static final int HEAD_LEN = 10;

    static final int SESSION_SVID = 2;

    static final int PMediaTransmission = 3584514;

    static final int PP2pKeepAlive = 5377538; // 0x520E02
    
    static final int PP2pKeepAliveAck = 0x520F02;
    
    static final int PP2pPunchReq = 0x520A02;
    
    static final int PP2pPunchReqForward = 0x520B02;
    
    static final int PP2pTryPunch = 0x520C02;
    
    static final int PP2pTryPunchAck = 0x520D02; // 0x520D02

    static final int PP2pPing3 = 41218;

    static final int PChatText = 9218;

    static final int PChatVoice = 9730;
    
    static final int PResendVideoStreamData = 2571266;

    static final int PReSendVoice = 18690;

    static final int PStopVoice = 16898;

    static final int PNotifyVoicePkgNum = 220162;
    
    static final int PNotifyVoicePkgNum2 = 220674;
    
    static final int PNotifyVoicePkgNum3 = 221698;
    
    static final int PNotifyVideoPkgNum = 221954;

    static final int RateControlStatic = 222722;
    
    static final int PVoiceFECData = 592386;

    static final int PChatQualityVoiceRes = 46082;

    static final int PChatQualityVoiceExRes = 71682;
    
    static final int PExchangeKey_ProxyRes = 34562;
    
    static final int PSessionProxyUpdate = 207618;
    
    static final int PLoginMediaProxyRes = 205826;
    
    static final int PMediaProxyPingRes = 208642;
    
    static final int PMediaProxyCheckRes = 209154;
    
    static final int PMobileVoiceTextSwitchRes = 5120258;
    
    /**
     * Written as a short into the 2-byte status slot of outgoing headers.
     */
    static final short RES_SUCCESS = 200;

    /**
     * Neither MediaTransmissionHandler nor NotifyPkgNumHandler reads isTcp.
     */
    public void onData(ByteBuffer buf, boolean isTcp);
}
