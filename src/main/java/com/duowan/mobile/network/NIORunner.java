/*
 * A single network thread that multiplexes every registered link over one selector. start() opens
 * the selector and spawns the thread; setEvent() adds or removes links from any thread and wakes
 * the selector so changes take effect before the current timeout ends. Each pass of run()
 * snapshots the link list, registers any new channels, waits, dispatches reads to links still in
 * the snapshot, and collects the next timeout from the links' onInterval() values. stop() clears
 * the running flag and wakes the loop; the loop then closes the selector itself.
 */
package com.duowan.mobile.network;

import com.duowan.mobile.util.Log;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The video network thread: one selector for all links. It calls onRead when a link's channel is
 * readable (not while the link is blocking) and onInterval on every pass, then sleeps for the
 * smallest interval the links asked for.
 */
public class NIORunner implements Runnable {
    private final ArrayList<NIORunnable> mRunnables = new ArrayList<NIORunnable>();
    private Selector mSelector;
    private Thread mThread;
    private volatile boolean mRunning;

    public synchronized void start() {
        // Calling start() again while running does nothing. If the selector cannot be opened, the
        // runner stays stopped, so a later start() can retry.
        if (mRunning) {
            return;
        }
        try {
            mSelector = Selector.open();
        } catch (IOException e) {
            Log.e("yy-network", "NIORunner: open selector fail", e);
            return;
        }
        mRunning = true;
        mThread = new Thread(this, "yy-nio-runner");
        mThread.start();
    }

    public void stop() {
        Thread t;
        synchronized (this) {
            if (!mRunning) {
                return;
            }
            mRunning = false;
            mSelector.wakeup();
            t = mThread;
            mThread = null;
        }
        // A link may call stop() from inside onRead() or onInterval(), which run on the runner
        // thread. Joining its own thread would hang forever, so that case skips the join.
        if (t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (mRunnables) {
            mRunnables.clear();
        }
    }

    /**
     * ops 0 drops the link; any other value adds it, or wakes the loop if it is already there.
     */
    public void setEvent(NIORunnable r, int ops) {
        synchronized (mRunnables) {
            if (ops == 0) {
                mRunnables.remove(r);
            } else if (!mRunnables.contains(r)) {
                mRunnables.add(r);
            }
        }
        // The field is read once so the null check and the wakeup() use the same selector. Before
        // start() it is null, and the change is simply picked up on the first pass.
        Selector s = mSelector;
        if (s != null) {
            s.wakeup();
        }
    }

    @Override
    public void run() {
        int timeout = NIORunnable.LOOP_INTERVAL_MAX;
        while (mRunning) {
            ArrayList<NIORunnable> runnables;
            synchronized (mRunnables) {
                // The loop works on a copy, so callbacks can call setEvent() without modifying the
                // list being iterated.
                runnables = new ArrayList<NIORunnable>(mRunnables);
            }
            for (NIORunnable r : runnables) {
                register(r);
            }
            try {
                mSelector.select(timeout);
            } catch (IOException e) {
                Log.e("yy-network", "NIORunner: select fail", e);
            }
            if (!mRunning) {
                break;
            }
            Iterator<SelectionKey> it = mSelector.selectedKeys().iterator();
            while (it.hasNext()) {
                SelectionKey key = it.next();
                // select() never clears the selected set; without this removal a key would be
                // reported again on every pass.
                it.remove();
                NIORunnable r = (NIORunnable) key.attachment();
                // A removed link's channel can stay registered. The contains() check stops reads
                // from reaching a link no longer in the list.
                if (key.isValid() && key.isReadable() && !r.isBlocking() && runnables.contains(r)) {
                    r.onRead();
                }
            }
            timeout = NIORunnable.LOOP_INTERVAL_MAX;
            for (NIORunnable r : runnables) {
                int t = r.onInterval();
                // Zero or negative answers mean no preference. For example, answers 20, 0 and 50
                // give a timeout of 20 ms; if none is positive, the loop waits LOOP_INTERVAL_MAX.
                if (t > 0 && t < timeout) {
                    timeout = t;
                }
            }
        }
        try {
            mSelector.close();
        } catch (IOException e) {
            Log.e("yy-network", "NIORunner: close selector fail", e);
        }
    }

    private void register(NIORunnable r) {
        SelectableChannel ch = r.channel();
        // Registering a blocking channel would throw, so blocking channels stay unregistered until
        // they are switched to non-blocking.
        if (ch == null || !ch.isOpen() || ch.isBlocking()) {
            return;
        }
        SelectionKey key = ch.keyFor(mSelector);
        if (key != null) {
            // a socket handed on to another link (the punched one to its PeerChannel)
            if (key.isValid()) {
                // Re-attaching sends later readiness events to the channel's current owner instead
                // of the link that first registered it.
                key.attach(r);
            }
            return;
        }
        try {
            ch.register(mSelector, SelectionKey.OP_READ, r);
        } catch (ClosedChannelException e) {
            Log.w("yy-network", "NIORunner: channel closed " + r.address());
        }
    }
}
