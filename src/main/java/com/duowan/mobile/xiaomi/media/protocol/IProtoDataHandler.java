/*
 * Declares protocol message identifiers and service ids as interface constants, which Java makes
 * implicitly public static final. It also declares one callback, onData, through which
 * implementers receive a raw message buffer together with a boolean flag.
 */
package com.duowan.mobile.xiaomi.media.protocol;

public interface IProtoDataHandler {
    int PExchangeKey_ProxyRes = 34562;
    int PReSendVoice = 18690;
    int PLoginMediaProxyRes = 205826;
    int PResendVoiceEx = 22530;
    int PNotifyVoicePkgLoss2 = 220930;
    int PNotifyVoicePkgNum = 220162;
    int PChatQualityVoice = 45826;
    int PVoiceFECData = 592386;
    int PP2pPing3 = 41218;
    int PMobileVoiceTextSwitchRes = 5120258;
    int PMediaProxyPingRes = 208642;
    int PStopVoice = 16898;
    int PMediaProxyCheckRes = 209154;
    int PChatQualityVoiceRes = 46082;
    int PLoginMediaProxyResNew = 227842;
    int PChatQualityVoiceEx = 71426;
    int PSessionProxyUpdate = 207618;
    int PChatVoice = 9730;
    int PChatQualityVoiceExRes = 71682;
    int PChatText = 9218;
    int PGetCallConfigRes = 256456;
    int PGetCallConfig = 256200;
    /**
     * The PPack constants take the small sequential values 1 to 4, separate from the larger
     * identifiers above.
     */
    int PPackChatQualityVoiceExURI = 1;
    int PPackChatQualityVoiceExResURI = 2;
    int PPackChatQualityVoiceExVRouterURI = 3;
    int PPackVoiceFecExURI = 4;
    int SESSION_SVID = 2;
    int AUDIO_SVID = 200;

    void onData(byte[] data, boolean flag);
}
