package com.dalnebex.callteacher.thirdcomponent.pay.aliclient;

/**
 * this class is about some base variables
 */
public final class AlixId {

    public final static int BASE_ID             = 0;

    /**
     * consume require
     */
    public static final int RQF_PAY             = BASE_ID + 1;

    /**
     * plugin require
     */
    public static final int RQF_INSTALL_CHECK   = BASE_ID + 2;

    /**
     * plugin require
     */
    public static final int RQF_DOWNLOAD_FAILED = BASE_ID + 3;

    /**
     * plugin require
     */
    public static final int RQF_INSTALL_WITHOUT_DOWNLOAD = BASE_ID + 4;

}
