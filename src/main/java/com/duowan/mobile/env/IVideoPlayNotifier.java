/*
 * Callback that tells an implementer to stop resending, given a frame sequence.
 */
package com.duowan.mobile.env;

public interface IVideoPlayNotifier {
    void stopResend(int frameSeq);
}
