/*
 * Network link used by the play unit: sends packets, reports connectivity and routes incoming
 * packets by URI to handlers.
 */
package com.yy.mobile.audio;

import com.yy.mobile.protocol.UriDataHandler;

import java.nio.ByteBuffer;

public interface IDataSource {
    boolean send(ByteBuffer data);
    boolean sendVoiceData(ByteBuffer data);
    boolean isConnected();
    void regUriHandler(int uri, UriDataHandler handler);
    public interface IFrontEndSvrListener{
        void onFrontEndChanged();
    }
}
