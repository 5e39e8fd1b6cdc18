/*
 * Checks the key-exchange messages against IProtoHelper. A PExchangeKey marshals behind a header
 * with uri 0x1104, a length equal to the buffer's limit and a success result. Its body holds the
 * modulus and then the exponent, each length-prefixed, and uses up the buffer exactly.
 * PExchangeKeyRes unmarshals a length-prefixed key and reports its size as key length plus 2. It
 * throws InvalidProtocolData when fewer bytes remain than the prefix announces.
 */
package com.yy.mobile.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ExchangeKeyProtoTest {

    @Test
    public void exchangeKeyRequestCarriesModulusThenExponentBehindTheHeader() throws Exception {
        byte[] e = {1, 0, 1};
        // 257 bytes gives a length above 255, so the prefix must hold more than one byte; the
        // values wrap as they are cast to byte.
        byte[] n = new byte[257];
        for (int i = 0; i < n.length; i++)
            n[i] = (byte) i;
        // The constructor takes the exponent before the modulus, but the body carries the modulus
        // first.
        ByteBuffer bb = IProtoHelper.protoToByteBuffer(0x1104, new PExchangeKey(0x1104, e, n));

        assertEquals(0x1104, IProtoHelper.peekUri(bb));
        assertEquals(bb.limit(), IProtoHelper.peekLength(bb));
        assertEquals(IProtoHelper.RES_SUCCESS, IProtoHelper.peekRes(bb));
        IProtoHelper.skipHeader(bb);
        // Casting null to byte[] selects the byte-array overload of unMarshall.
        assertArrayEquals(n, IProtoHelper.unMarshall(bb, (byte[]) null));
        assertArrayEquals(e, IProtoHelper.unMarshall(bb, (byte[]) null));
        // No bytes are left over after the two fields.
        assertEquals(bb.limit(), bb.position());
    }

    @Test
    public void exchangeKeyResponseUnmarshallsTheSessionKeyAndRejectsATruncatedOne() throws Exception {
        byte[] key = {9, 8, 7, 6, 5};
        ByteBuffer bb = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        IProtoHelper.marshall(bb, key);
        bb.flip();
        PExchangeKeyRes res = new PExchangeKeyRes();
        res.unmarshall(bb);
        assertArrayEquals(key, res.encSessionKey);
        // 5 key bytes plus the 2-byte length prefix gives 7.
        assertEquals(key.length + 2, res.size());

        ByteBuffer cut = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        // The prefix claims 5 bytes, but only 2 follow.
        cut.putShort((short) 5).put((byte) 1).put((byte) 2);
        cut.flip();
        try {
            new PExchangeKeyRes().unmarshall(cut);
            fail("a truncated key must not unmarshall");
        } catch (InvalidProtocolData expected) {
        }
    }
}
