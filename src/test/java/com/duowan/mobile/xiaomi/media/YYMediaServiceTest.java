package com.duowan.mobile.xiaomi.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The whiteboard's voice calls, in the app's order, through the bound YYMediaService with the
 * natives as no-ops and no media server listening.
 */
@RunWith(RobolectricTestRunner.class)
public class YYMediaServiceTest {

    private static int closedLoopbackPort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    @Test
    public void aScreenLeftBeforeTheServiceAnswersStillUnbindsIt() {
        Application app = RuntimeEnvironment.getApplication();
        YYMedia media = new YYMedia(app);
        media.bind(null);
        // the whiteboard's stop, before the bind's answer (the main looper has not run): the
        // calls do nothing and release unbinds
        media.disconnect();
        media.stopRecord();
        media.enableRecordToFile(false);
        media.release();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void connectWithoutAMediaServerEndsNotConnectedAndTearsDown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IBinder binder = Robolectric.buildService(YYMediaService.class).create().get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, YYMediaService.class), binder);

        YYMedia media = new YYMedia(app);
        final boolean[] bound = {false};
        media.bind(new YYMedia.OnMediaServiceBoundListener() {
            @Override
            public void onMediaServiceBound() {
                bound[0] = true;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bound[0]);
        assertTrue(media.IsServiceOK());

        final LinkedBlockingQueue<Integer> statuses = new LinkedBlockingQueue<Integer>();
        media.setMediaReadyListener(new YYMedia.OnMediaConnectionStatusListener() {
            @Override
            public void onMediaConnectionStatusChange(int statusCode) {
                statuses.add(statusCode);
            }
        });

        int port = closedLoopbackPort();
        IPInfo ms = new IPInfo();
        ms.setIP(127 | 1 << 24); // 127.0.0.1, packed little-endian
        ms.setTcpPorts(new ArrayList<Integer>(Arrays.asList(port)));
        ms.setUdpPorts(new ArrayList<Integer>(Arrays.asList(port)));
        List<IPInfo> servers = new ArrayList<IPInfo>(Arrays.asList(ms));

        media.prepare(1001, 2002, 2002, new byte[] {1, 2, 3}, 12345, 220090707);
        media.networkOP(305, servers);
        media.setConnectionNumber(1);
        media.setVadConfig(1200, 400);
        media.enableMixer(true);
        media.setMicType(1);
        media.setEncoderType(2, 16000, false);
        media.setBufferSize(120, 3000);
        media.setJBMaxDelay(1000);
        media.setJBMinDelay(80);
        media.connect();

        // UDP check times out and TCP is refused; the SDK asks for a new server list (920), and
        // its retry finds no address left: DISCONNECTED (904). The SDK's timers are due on the
        // sandbox clock, which moves only as the main looper idles, but its network thread sleeps
        // in real time: the sandbox clock follows real time here, for if it ran ahead the retry
        // would come after the 60 s reconnect window, which goes to 904 without asking (920).
        List<Integer> seen = new ArrayList<Integer>();
        for (int i = 0; i < 60 && !seen.contains(904); i++) {
            Instant before = Instant.now();
            Integer status = statuses.poll(500, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.between(before, Instant.now()));
            if (status != null)
                seen.add(status);
        }
        assertEquals(Arrays.asList(920, 904), seen);

        media.disconnect();
        media.stopRecord();
        media.enableRecordToFile(false);
        media.release();
        assertFalse(media.IsServiceOK());
    }
}
