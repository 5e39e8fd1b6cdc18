/*
 * Queues and cancels TimerTask objects, such as delayed media server re-requests.
 */
package com.yy.mobile.audio;

import com.yy.mobile.network.TimerTask;

public interface ITaskScheduler {
    void postTask(TimerTask task);
    void removeTask(TimerTask task);
}
