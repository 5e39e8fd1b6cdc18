/*
 * Runs TCPSecureLink and TCPLink on a NetworkLooper against a peer thread on a loopback
 * ServerSocket, and the peer reports what it saw, or any exception, through a queue. The first
 * test plays the media server's side of the key exchange. It reads the RSA modulus and exponent,
 * answers with the RC4 key encrypted under them, then decrypts one frame from the link and sends
 * two encrypted frames, the second split across writes. The second test has the peer read nothing
 * at first while the plain link sends 100 large frames, then checks that each one arrives whole
 * and in order.
 */
package com.yy.mobile.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A TCP media link against a loopback peer that answers the key exchange as a media server does:
 * RSA-encrypted RC4 session key, then RC4 both ways, frames reassembled by their length.
 */
@RunWith(RobolectricTestRunner.class)
public class TCPSecureLinkTest {
    /**
     * The session key the peer hands out; the link is expected to use it in both directions.
     */
    private static final byte[] RC4_KEY = "0123456789abcdef".getBytes();

    /**
     * Builds a little-endian header of three fields and then the body. The header is a 4-byte
     * total length that counts the header, a 4-byte uri and a 2-byte result of 200. A 5-byte body
     * gives 15 bytes with 15 in the length field, which is why two such frames fill 30 bytes
     * below.
     */
    private static byte[] frame(int uri, byte[] body) {
        ByteBuffer bb = ByteBuffer.allocate(10 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(10 + body.length).putInt(uri).putShort((short) 200).put(body);
        return bb.array();
    }

    /**
     * Returns the whole frame including its length bytes, reading exactly the length it announces;
     * the length must be at least 4.
     */
    private static byte[] readFrame(DataInputStream in) throws Exception {
        byte[] head = new byte[4];
        in.readFully(head);
        int len = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
        byte[] all = new byte[len];
        System.arraycopy(head, 0, all, 0, 4);
        in.readFully(all, 4, len - 4);
        return all;
    }

    /** Counts the connection down and queues the uri of each frame the link hands up. */
    private static ILinkHandler handler(final CountDownLatch connected, final LinkedBlockingQueue<Integer> uris) {
        return new ILinkHandler() {
            public void onConnected() {
                connected.countDown();
            }

            public void onError() {
            }

            public void onData(ByteBuffer data) {
                // The uri sits at offset 4, counted from the frame start where the data buffer
                // begins.
                uris.add(data.order(ByteOrder.LITTLE_ENDIAN).getInt(4));
            }

            public void onRelayedData(int uri, ByteBuffer data) {
            }
        };
    }

    /**
     * ARCFOUR is the JCE name for RC4. A new Cipher starts the keystream from the beginning, so
     * each direction must keep a single instance across all its bytes.
     */
    private static Cipher rc4(int mode) throws Exception {
        Cipher c = Cipher.getInstance("ARCFOUR");
        c.init(mode, new SecretKeySpec(RC4_KEY, "ARCFOUR"));
        return c;
    }

    @Test
    public void exchangesTheKeyThenCarriesEncryptedFramesBothWays() throws Exception {
        // Backlog of 1, on loopback only.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final LinkedBlockingQueue<Object> serverSaw = new LinkedBlockingQueue<Object>();
        Thread peer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket s = server.accept();
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    OutputStream out = s.getOutputStream();
                    // The first frame arrives in the clear: it is the link's key-exchange request.
                    ByteBuffer req = ByteBuffer.wrap(readFrame(in)).order(ByteOrder.LITTLE_ENDIAN);
                    serverSaw.add(req.getInt(4));
                    // Skips the 10-byte header. Modulus and exponent follow, each as a 2-byte
                    // length and then its bytes.
                    req.position(10);
                    byte[] n = new byte[req.getShort()];
                    req.get(n);
                    byte[] e = new byte[req.getShort()];
                    req.get(e);
                    PublicKey pub = KeyFactory.getInstance("RSA")
                            .generatePublic(new RSAPublicKeySpec(new BigInteger(1, n), new BigInteger(1, e)));
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.ENCRYPT_MODE, pub);
                    byte[] enc = rsa.doFinal(RC4_KEY);
                    ByteBuffer body = ByteBuffer.allocate(2 + enc.length).order(ByteOrder.LITTLE_ENDIAN);
                    body.putShort((short) enc.length).put(enc);
                    // The reply body is the encrypted key behind a 2-byte length.
                    out.write(frame(0x8702, body.array()));
                    out.flush();

                    Cipher dec = rc4(Cipher.DECRYPT_MODE);
                    byte[] head = new byte[4];
                    in.readFully(head);
                    // The head and the rest are decrypted with the same Cipher, so the keystream
                    // stays aligned. The length is read only from the decrypted head.
                    head = dec.update(head);
                    int len = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    byte[] rest = new byte[len - 4];
                    in.readFully(rest);
                    // Everything after the length field, compared with the sent login at the
                    // assertion further down.
                    serverSaw.add(dec.update(rest));

                    // two frames, the second split across writes
                    Cipher encOut = rc4(Cipher.ENCRYPT_MODE);
                    byte[] two = new byte[30];
                    System.arraycopy(frame(208642, new byte[5]), 0, two, 0, 15);
                    System.arraycopy(frame(46082, new byte[5]), 0, two, 15, 15);
                    // Both frames are encrypted as one stream. The cut at byte 20 falls inside the
                    // second frame, which spans bytes 15 to 29, so the link has to hold 5 bytes
                    // until the rest arrives.
                    two = encOut.update(two);
                    out.write(two, 0, 20);
                    out.flush();
                    // The pause makes it likely the two halves reach the link in separate reads.
                    Thread.sleep(50);
                    out.write(two, 20, 10);
                    out.flush();
                    serverSaw.add(Boolean.TRUE);
                    // Blocks until the link sends more or closes, which keeps the socket open
                    // while the test checks the frames.
                    in.read();
                    s.close();
                } catch (Exception ex) {
                    serverSaw.add(ex);
                }
            }
        });
        peer.start();

        final CountDownLatch connected = new CountDownLatch(1);
        final LinkedBlockingQueue<Integer> uris = new LinkedBlockingQueue<Integer>();
        NetworkLooper looper = new NetworkLooper();
        looper.start();
        TCPSecureLink link = new TCPSecureLink(looper, new InetSocketAddress(server.getInetAddress(), server.getLocalPort()),
                handler(connected, uris));
        try {
            assertTrue(link.connect());
            // The first thing the peer reports is the uri of the key-exchange request.
            assertEquals(0x1104, serverSaw.poll(20, TimeUnit.SECONDS));
            assertTrue(connected.await(20, TimeUnit.SECONDS));

            byte[] login = frame(205826, new byte[] {1, 2, 3, 4});
            // A copy is sent, so login stays as built for the comparison below whatever the link
            // does with the buffer.
            assertTrue(link.sendData(ByteBuffer.wrap(login.clone())));
            Object got = serverSaw.poll(20, TimeUnit.SECONDS);
            // The message shows the peer's exception if it failed instead.
            assertTrue(String.valueOf(got), got instanceof byte[]);
            byte[] expectedRest = new byte[login.length - 4];
            System.arraycopy(login, 4, expectedRest, 0, expectedRest.length);
            // The peer read the length separately, so only bytes from offset 4 onwards are
            // compared.
            assertArrayEquals(expectedRest, (byte[]) got);

            // The two frames come up whole and in the order sent, despite the split write.
            assertEquals(Integer.valueOf(208642), uris.poll(20, TimeUnit.SECONDS));
            assertEquals(Integer.valueOf(46082), uris.poll(20, TimeUnit.SECONDS));
        } finally {
            // Closed in this order on every outcome, so the looper thread and the port do not
            // outlive the test.
            link.close();
            looper.stop();
            server.close();
        }
    }

    @Test
    public void framesSentFasterThanThePeerReadsArriveWhole() throws Exception {
        final ServerSocket server = new ServerSocket();
        // Set before bind, so the accepted socket gets the small receive buffer.
        server.setReceiveBufferSize(4096);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1);
        final int frames = 100;
        final LinkedBlockingQueue<Object> serverSaw = new LinkedBlockingQueue<Object>();
        Thread peer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket s = server.accept();
                    Thread.sleep(300); // reads nothing at first, so the link's send buffer fills
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    for (int i = 0; i < frames; i++)
                        serverSaw.add(ByteBuffer.wrap(readFrame(in)).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
                    s.close();
                } catch (Exception ex) {
                    serverSaw.add(ex);
                }
            }
        });
        peer.start();

        final CountDownLatch connected = new CountDownLatch(1);
        NetworkLooper looper = new NetworkLooper();
        looper.start();
        TCPLink link = new TCPLink(looper, new InetSocketAddress(server.getInetAddress(), server.getLocalPort()),
                handler(connected, new LinkedBlockingQueue<Integer>()));
        try {
            assertTrue(link.connect());
            assertTrue(connected.await(20, TimeUnit.SECONDS));
            ((SocketChannel) link.channel()).socket().setSendBufferSize(4096);
            // 100 frames of 10010 bytes is about 1 MB. That is far more than the 4 KB buffers hold
            // while the peer sleeps, so the writes cannot all go out at once, yet each sendData
            // must still return true.
            for (int i = 0; i < frames; i++)
                assertTrue("frame " + i, link.sendData(ByteBuffer.wrap(frame(i, new byte[10000]))));
            // The peer splits the stream by the length fields, so reading seq i at offset 4 each
            // time shows that no frame was cut or interleaved.
            for (int i = 0; i < frames; i++)
                assertEquals(Integer.valueOf(i), serverSaw.poll(20, TimeUnit.SECONDS));
        } finally {
            link.close();
            looper.stop();
            server.close();
        }
    }
}
