/*
 * Watches connectivity broadcasts during a call and, after a change that leaves the device
 * connected, asks the listener for new media server addresses three seconds later. start registers
 * the receiver and sets a flag that makes the first callback after each start be ignored. Each
 * later change cancels any pending request, so rapid changes yield one request three seconds after
 * the last connected notice. stop cancels the pending task, releases the receiver and unregisters
 * it only if start registered it.
 */
package com.yy.mobile.audio;

import android.content.Context;
import android.content.IntentFilter;

import com.yy.mobile.audio.net.IRequestMSListener;
import com.yy.mobile.network.INetworkStateListener;
import com.yy.mobile.network.NetworkChangeReceiver;
import com.yy.mobile.network.TimerTask;

public class NetStateListener implements INetworkStateListener {
    private static final int REQUEST_MS_DELAY = 3 * 1000;
    private IRequestMSListener mRequestMSListener;
    private TimerTask mRegetMsTimeoutTask;
    private Context mContext;
    private ITaskScheduler mTaskScheduler;
    private NetworkChangeReceiver mNetworkChangeReceiver;
    /**
     * Reset on every start, so a restart also skips its first callback.
     */
    private boolean mFirstNetworkNotify = true;
    private boolean mRegistered = false;

    public NetStateListener(Context context, ITaskScheduler taskScheduler) {
        init(context, taskScheduler);
    }

    private void init(Context context, ITaskScheduler taskScheduler) {
        mContext = context;
        mTaskScheduler = taskScheduler;
        mNetworkChangeReceiver = new NetworkChangeReceiver();
    }

    public void start() {
        // 注册网络切换变化广播接收器
        mNetworkChangeReceiver.addNetworkStateListener(this);
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        mContext.registerReceiver(mNetworkChangeReceiver, mFilter);
        // Guards unregisterReceiver in stop, which throws IllegalArgumentException for a receiver
        // that is not registered, as with stop before start.
        mRegistered = true;
        mFirstNetworkNotify = true;
    }

    public void stop() {
        if (mRegetMsTimeoutTask != null) {
            mTaskScheduler.removeTask(mRegetMsTimeoutTask);
            mRegetMsTimeoutTask = null;
        }
        mNetworkChangeReceiver.release();
        if (mRegistered) {
            mContext.unregisterReceiver(mNetworkChangeReceiver);
            mRegistered = false;
        }
    }

    public  void setMediaAddrsRegetListener(IRequestMSListener listener) {
        // 注册MS地址变更监听器
        mRequestMSListener = listener;
    }

    @Override
    public void onNetworkStateChanged(boolean isConnected) {
        if (mFirstNetworkNotify) {
            // ignore first notify
            mFirstNetworkNotify = false;
        } else {
            // Cancelling first means a disconnect leaves nothing scheduled and a reconnect
            // restarts the three-second wait.
            if (mRegetMsTimeoutTask != null) {
                mTaskScheduler.removeTask(mRegetMsTimeoutTask);
                mRegetMsTimeoutTask = null;
            }
            if (isConnected) {
                mRegetMsTimeoutTask = new TimerTask(REQUEST_MS_DELAY) {
                    @Override
                    public void onTimeout() {
                        if (mRequestMSListener != null) {
                            // 重新请求MS地址
                            mRequestMSListener.requestNewMS();
                            mRegetMsTimeoutTask = null;
                        }
                    }
                };
                mTaskScheduler.postTask(mRegetMsTimeoutTask);
            }
        }
    }
}
