package com.duowan.mobile.stat;

import com.duowan.mobile.protocol.Marshallable;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * One statistics report for the media server: the tagged entries of its parts, one after another.
 */
public class StatToMS implements Marshallable {
    private final ArrayList<Marshallable> mParts = new ArrayList<Marshallable>();

    public StatToMS add(Marshallable part) {
        mParts.add(part);
        return this;
    }

    @Override
    public int size() {
        int size = 0;
        for (Marshallable m : mParts) {
            size += m.size();
        }
        return size;
    }

    @Override
    public ByteBuffer marshall(ByteBuffer buf) {
        for (Marshallable m : mParts) {
            m.marshall(buf);
        }
        return buf;
    }

    @Override
    public void unmarshall(ByteBuffer buf) {
    }
}
