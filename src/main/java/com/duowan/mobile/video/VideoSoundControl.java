/*
 * Holds back video encoding after the video server connects until the peer answers or a ping
 * budget runs out. With congestion control on, each connect or server change restarts a task on
 * the daemon looper that sends a ping packet every 200 ms. Once isOtherConnected turns true or 50
 * pings have gone out, the task enables encoding, forces a key frame and stops. With congestion
 * control off, connecting enables encoding at once. A disconnect clears running, enableEncode and
 * the ping counter.
 */
package com.duowan.mobile.video;

import android.os.Handler;

import com.duowan.mobile.conn.ConnMgr;
import com.duowan.mobile.env.Daemon;
import com.duowan.mobile.env.Env;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.media.MediaProto;

import java.nio.ByteBuffer;

public class VideoSoundControl {
    /**
     * Delay in milliseconds between pings; 50 pings at this rate cap the wait at about 10 seconds.
     */
    private static final int SOUND_TASK_INTERVAL = 200;
    private static int soundCount = 0;
    /**
     * Volatile so that a write from another thread is seen by the task on the daemon looper.
     */
    public static volatile boolean isOtherConnected = false;
    public static boolean enableEncode = false;

    private Handler soundHandler = null;
    private SoundTask mSoundTask = null;
    private boolean running = false;

    public VideoSoundControl() {
        // The listener field's initializer runs before this constructor body, so it is already set
        // when it is registered.
        Env.videoClient().connMgr().addListener(mConnChangeListener);
        mSoundTask = new SoundTask();
        soundHandler = new Handler(Daemon.looper());
    }

    private ConnMgr.OnConnChangeListener mConnChangeListener = new ConnMgr.OnConnChangeListener() {
        @Override
        public void onVSDisconnected() {
            Log.d("yy-biz", "[VideoSoundControl.java]:onVSDisconnected");
            running = false;
            enableEncode = false;
            soundCount = 0;
        }

        @Override
        public void onVSReconnecting() {
        }

        @Override
        public void onVSConnected() {
            Log.d("yy-biz", "[VideoSoundControl.java]:onVSConnected");
            if (Env.sEnableCongestionControl) {
                running = true;
                isOtherConnected = false;
                enableEncode = false;
                // Removing pending runs first keeps a repeated connect from leaving two copies of
                // the task running side by side.
                soundHandler.removeCallbacks(mSoundTask);
                soundHandler.post(mSoundTask);
            } else {
                enableEncode = true;
            }
        }

        @Override
        public void onServerChange() {
            Log.d("yy-biz", "[VideoSoundControl.java]:onServerChange");
            if (Env.sEnableCongestionControl) {
                running = true;
                isOtherConnected = false;
                enableEncode = false;
                soundHandler.removeCallbacks(mSoundTask);
                soundHandler.post(mSoundTask);
            } else {
                enableEncode = true;
            }
        }
    };

    private class SoundTask implements Runnable {
        @Override
        public void run() {
            // When running is false the task returns without reposting, which ends the ping loop.
            if (running) {
                VideoId vId = Env.videoId();
                long[] hopIds = new long[1];
                int[] value1 = new int[1];
                byte[] data = MediaProto.toP2pPing3(vId.sid, vId.uid, soundCount, 1, hopIds, value1);
                if (data != null) {
                    Env.videoClient().send(ByteBuffer.wrap(data));
                }
                Log.d("yy-biz", "[VideoSoundControl.java]:sendSoundPacket,count=" + soundCount);
                soundCount ++;
                // Without an answer this fires on the run that raises soundCount to 50, after
                // about 10 seconds.
                if (isOtherConnected || soundCount >= 50) {
                    enableEncode = true;
                    Env.videoEncoder().forceSendIFrame(true);
                    Log.d("yy-biz", "receive sound ack,enable encoderThread & forceSendIFreame");
                    // The repost below still happens once, but that run sees running false and
                    // stops.
                    running = false;
                    soundCount = 0;
                }
                soundHandler.postDelayed(mSoundTask, SOUND_TASK_INTERVAL);
            }
        }
    }
}
