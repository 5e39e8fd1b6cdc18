/*
 * Keeps listeners through weak references, so registering does not keep a listener alive, and
 * delivers callbacks on the Daemon looper thread. add, remove and clear lock the list and may be
 * called from any thread. notify only posts a task, which later walks the list under the same lock
 * and skips listeners already collected.
 */
package com.duowan.mobile.util;

import android.os.Handler;

import com.duowan.mobile.env.Daemon;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Manage listeners in safe way
 * <p>
 * Note: callback should be called in daemon thread
 */
public class ListenerMgr<L> {
    public static interface ListenerRunner<L> {
        void run(L l);
    };
    
    private LinkedList<WeakReference<L>> mListeners = new LinkedList<WeakReference<L>>();
    private Handler mListenerHandler = new Handler(Daemon.looper());

    public void add(L l) {
        synchronized (mListeners) {
            // Adding the same listener twice yields two entries, so it is called twice per
            // notification.
            mListeners.add(new WeakReference<L>(l));
        }
    }

    public void remove(L l) {
        synchronized (mListeners) {
            // the list holds weak references, so match on the referent
            Iterator<WeakReference<L>> it = mListeners.iterator();
            while (it.hasNext()) {
                // Removes every matching entry; passing null drops entries whose listener was
                // already collected.
                if (it.next().get() == l) {
                    it.remove();
                }
            }
        }
    }
    
    public void clear() {
        synchronized (mListeners) {
            mListeners.clear();
        }
    }
    
    public void notify(final ListenerRunner<L> r) {
        mListenerHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (WeakReference<L> ll : mListeners) {
                        L l = ll.get();
                        if (l != null) {
                            r.run(l);
                        }
                    }
                }
            }
        });
    }
}
