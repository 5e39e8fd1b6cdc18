/*
 * Callback that receives a media link together with its latest rtt.
 */
package com.yy.mobile.audio.net;

import com.yy.mobile.conn.MediaLink;

public interface ILastRttListener {

    public void onLatestRtt(MediaLink link, int rtt);
}
