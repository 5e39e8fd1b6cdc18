/*
 * Single callback asking the implementer to request a new MS.
 */
package com.yy.mobile.audio.net;

public interface IRequestMSListener {

    public void requestNewMS();
}
