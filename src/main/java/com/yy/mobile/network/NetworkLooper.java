/*
 * Runs one daemon thread that alternates between selecting on registered links and firing due
 * TimerTasks, so link and timer callbacks never overlap. Other threads only enqueue registrations
 * or tasks and wake the selector. The select wait is bounded by the earliest task's delay; when
 * the loop ends, the thread cancels all keys and closes the selector.
 */
package com.yy.mobile.network;

import com.duowan.mobile.util.Log;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

/**
 * 网络线程：一个Selector处理所有ILink的读和连接事件，同时按时执行加入的TimerTask。
 * 所有链路回调和定时任务都在这个线程里执行。
 */
public class NetworkLooper implements Runnable {
	private static final String TAG = "yy-network";

	private final DelayQueue<TimerTask> mTasks = new DelayQueue<TimerTask>();
	private final ConcurrentLinkedQueue<Object[]> mPendingRegs = new ConcurrentLinkedQueue<Object[]>();
	private Selector mSelector;
	private Thread mThread;
	private volatile boolean mRunning = false;

	public synchronized void start() {
		if (mRunning)
			return;
		try {
			mSelector = Selector.open();
		} catch (IOException e) {
			Log.e(TAG, "[looper]open selector failed", e);
			// A failed selector leaves the looper stopped, so a later start() can try again.
			return;
		}
		mRunning = true;
		mThread = new Thread(this, "yy-network-looper");
		mThread.setDaemon(true);
		mThread.start();
	}

	public synchronized void stop() {
		if (!mRunning)
			return;
		mRunning = false;
		mSelector.wakeup();
		// Joining from the looper thread itself could only wait out the full timeout.
		if (Thread.currentThread() != mThread) {
			try {
				mThread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		mThread = null;
		// work left for a stopped looper belongs to the links it served
		mTasks.clear();
		mPendingRegs.clear();
	}

	public boolean isRunning() {
		return mRunning;
	}

	/**
	 * 在looper线程中把link的通道注册到selector上，ops为SelectionKey的OP_*组合
	 */
	public void add(ILink link, int selectionOps) {
		// Selector.register blocks while another thread is inside select(), so registration is
		// queued for registerPending() on the looper thread.
		mPendingRegs.add(new Object[] { link, selectionOps });
		wakeup();
	}

	public void addTask(TimerTask task) {
		mTasks.add(task);
		wakeup();
	}

	public void removeTask(TimerTask task) {
		mTasks.remove(task);
	}

	private void wakeup() {
		Selector selector = mSelector;
		if (selector != null)
			selector.wakeup();
	}

	@Override
	public void run() {
		while (mRunning) {
			try {
				registerPending();
				TimerTask next = mTasks.peek();
				if (next == null) {
					mSelector.select();
				} else {
					// select(0) would wait without limit, so a due task uses selectNow(); a task
					// due in 300 ms gives select(300).
					long delay = next.getDelay(TimeUnit.MILLISECONDS);
					if (delay > 0)
						mSelector.select(delay);
					else
						mSelector.selectNow();
				}
				dispatchSelected();
				runExpiredTasks();
			} catch (Throwable t) {
				Log.e(TAG, "[looper]error in network loop", t);
			}
		}
		try {
			for (SelectionKey key : mSelector.keys())
				key.cancel();
			mSelector.close();
		} catch (IOException e) {
			Log.e(TAG, "[looper]close selector failed", e);
		}
	}

	private void registerPending() {
		Object[] reg;
		while ((reg = mPendingRegs.poll()) != null) {
			ILink link = (ILink) reg[0];
			SelectableChannel ch = link.channel();
			if (ch == null || !ch.isOpen())
				continue;
			try {
				ch.register(mSelector, (Integer) reg[1], link);
			} catch (IOException e) {
				Log.e(TAG, "[looper]register failed: " + link.address(), e);
				link.onError();
			}
		}
	}

	private void dispatchSelected() {
		Iterator<SelectionKey> it = mSelector.selectedKeys().iterator();
		while (it.hasNext()) {
			SelectionKey key = it.next();
			// Without removal the key would stay in the selected set and be handled again.
			it.remove();
			ILink link = (ILink) key.attachment();
			try {
				if (!key.isValid())
					continue;
				if (key.isConnectable()) {
					if (link.onConnected())
						key.interestOps(SelectionKey.OP_READ);
					else
						key.cancel();
				} else if (key.isReadable()) {
					link.onRead();
				}
			} catch (CancelledKeyException e) {
				// the link was closed during its own callback
			}
		}
	}

	private void runExpiredTasks() {
		TimerTask task;
		// DelayQueue.poll returns only expired tasks, so a task that re-adds itself with a
		// positive delay waits for a later pass.
		while ((task = mTasks.poll()) != null) {
			try {
				task.onTimeout();
			} catch (Throwable t) {
				Log.e(TAG, "[looper]timer task failed", t);
			}
		}
	}
}
