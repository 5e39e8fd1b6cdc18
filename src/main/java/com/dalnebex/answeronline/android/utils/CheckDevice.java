/*
 * Delegates the device check to a native function from the answer_check library, loaded when the
 * class initialises.
 */
package com.dalnebex.answeronline.android.utils;

/**
 * 检测设备是否支持
 */
public class CheckDevice {

    static {
        // 加载共享库
        System.loadLibrary("answer_check");
    }

    native boolean jniCheckDevice();

    public boolean checkDevice() {
        return jniCheckDevice();
    }
}
