/*
 * Logs in to a media proxy over an already open NetSender and blocks until it succeeds or times
 * out. login stores the VideoId and sender in fields, and doLogin picks the TCP or UDP routine
 * from sender.isTcp(). Each routine writes one request built from the uid, sid, cookies and login
 * stamp, then reads replies until one parses as a login response or LOGIN_TIMEOUT ms have passed.
 * doLogin closes the sender on failure and fills the shared LoginResult with the elapsed time,
 * transport and remote address. Every call reuses the same LoginResult instance, so the next login
 * on this helper overwrites a result returned earlier.
 */
package com.duowan.mobile.conn;

import com.duowan.mobile.network.NetSender;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.video.VideoId;
import com.duowan.mobile.xiaomi.media.MediaProto;
import com.duowan.mobile.xiaomi.media.protocol.MediaDataUtils;
import com.duowan.mobile.xiaomi.utils.Utils;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * 用于登录
 */
public class LoginHelper {

    private VideoId mVid;   // 登录凭证
    private NetSender mSender;
    /**
     * One result object, reused and returned by every successful login on this helper.
     */
    private LoginResult mResult = new LoginResult();

    private static final int LOGIN_TIMEOUT = 2000;

    /**
     * retSid and retUid come from the parsed server response. time holds the login duration in ms.
     * isUdp and remoteAddr describe the sender that was used.
     */
    public static class LoginResult {
        int retSid;
        int retUid;
        boolean isUdp;
        long time;
        InetSocketAddress remoteAddr;
    }

    // 发起登录动作，阻塞直到登录成功或登录超时，成功时返回LoginResult，失败时返回null
    public LoginResult login(VideoId vid, NetSender sender) {
        mVid = vid;
        mSender = sender;

        return doLogin() ? mResult : null;
    }

    private boolean tcpLogin() {
        // Masking with 0xffffffffL prints uid and sid as unsigned 32-bit values, so an id of -1 is
        // logged as 4294967295.
        Log.i("yy-connect", "tcpLogin uid=" + (mVid.uid & 0xffffffffL)
                + ", sid=" + (mVid.sid & 0xffffffffL));

        byte[] protoData = MediaProto.toLoginMediaProxy2(mVid.uid, mVid.sid, mVid.cookies, mVid.loginStamp, 1);
        // If the request cannot be built, nothing is written and the login fails, so doLogin
        // closes the sender.
        if ( protoData != null) {
            mSender.write(ByteBuffer.wrap(protoData));
        } else {
            Log.e("yy-connect", "MediaProto.toLoginMediaProxy2 return null");
            return false;
        }
        long start = System.currentTimeMillis();

        // The deadline is checked only after a read returns, so one read that blocks for a long
        // time can run past LOGIN_TIMEOUT. A null read ends the login at once.
        do {
            ByteBuffer ret = mSender.read();

            if (ret == null) {
                Log.w("yy-connect", "tcpLogin read fail");
                return false;
            }
            byte[] protoReturn = Utils.toBytes(ret);
            final int uri = MediaDataUtils.pickUri(protoReturn);
            // TCP accepts only this one response uri. A reply with this uri that fails to parse
            // does not end the login, and the loop reads again.
            if (uri == 205826) {
                MediaProto.LoginMediaProxyRes res = new MediaProto.LoginMediaProxyRes();

                if (res.parse(protoReturn)) {
                    Log.i("yy-connect", "Login Succeed " + mSender.address());

                    mResult.retSid = res.sid;
                    mResult.retUid = res.uid;

                    return true;
                }
            }
            // Also logged when the uri matched but parsing failed.
            Log.w("yy-connect", "tcpLogin non login res uri=" + uri);
        } while (System.currentTimeMillis() - start < LOGIN_TIMEOUT);

        Log.w("yy-connect", "tcpLogin timeout");
        return false;
    }

    private boolean udpLogin() {
        Log.i("yy-connect", "udpLogin uid=" + (mVid.uid & 0xffffffffL)
                + ", sid=" + (mVid.sid & 0xffffffffL));

        byte[] protoData = MediaProto.toLoginMediaProxy2(mVid.uid, mVid.sid, mVid.cookies, mVid.loginStamp, 1);
        if ( protoData != null) {
            mSender.write(ByteBuffer.wrap(protoData));
        } else {
            Log.e("yy-connect", "MediaProto.toLoginUdp2Packet return null");
            return false;
        }

        long start = System.currentTimeMillis();
        do {
            ByteBuffer ret = mSender.read();

            if (ret == null) {
                Log.w("yy-connect", "udpLogin read fail");
                return false;
            }

            byte[] protoReturn = Utils.toBytes(ret);
            final int uri = MediaDataUtils.pickUri(protoReturn);

            // UDP accepts any of these four uris, and parses each with the same
            // LoginMediaProxyRes.
            if (uri == 205826
                    || uri == 46082
                    || uri == 9218
                    || uri == 9730) {
                MediaProto.LoginMediaProxyRes res = new MediaProto.LoginMediaProxyRes();

                if (res.parse(protoReturn)) {
                    Log.i("yy-connect", "Login to UDP " + mSender.address() + " Succeed");

                    mResult.retSid = res.sid;
                    mResult.retUid = res.uid;

                    return true;
                }
            }
            Log.w("yy-connect", "udpLogin non login res uri=" + uri);
        } while (System.currentTimeMillis() - start < LOGIN_TIMEOUT);

        Log.w("yy-connect", "udpLogin timeout");

        return false;
    }

    private boolean doLogin() {
        // time holds the start timestamp here and is turned into the elapsed ms below.
        mResult.time = System.currentTimeMillis();

        boolean ok = false;

        if (mSender.isTcp()) {
            ok = tcpLogin();
        } else {
            ok = udpLogin();
        }

        // Only a failed login closes the sender. On success the caller gets it back open.
        if (!ok) {
            mSender.close();
        }

        mResult.time = System.currentTimeMillis() - mResult.time;
        // These fields are set on failure too, although login then returns null instead of the
        // result.
        mResult.isUdp = !mSender.isTcp();
        mResult.remoteAddr = mSender.address();

        return ok;
    }
}
