/*
 * Single getter that returns the latest rtt as a plain int.
 */
package com.yy.mobile.audio.net;

public interface IRttProvider {

    public int getLatestRttMS();
}
