/*
 * Sends video callback notifications as android.os.Message objects through a Messenger that
 * setMessenger must supply beforehand; until then each send only logs a warning. Every message has
 * a fixed what code (6001, 5008, 5009, or the caller's cmd) and a Bundle of int or float values
 * under string keys. Image pixels are not put in the message: sendImage pushes the buffer into the
 * RawVideoMemory singleton and sends only the width and height, so the receiver takes the frame
 * from there. Send failures are caught and logged or printed.
 */
package com.duowan.mobile.video;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.videosdk.RawVideoMemory;

import java.nio.ByteBuffer;

public class MsgSender {
    private Messenger mMessenger;

    public void setMessenger(Messenger messenger) {
        this.mMessenger = messenger;
    }

    public void sendSimpleCmd(int cmd) {
        if (null == mMessenger) {
            Log.w("yy-biz", "sendSimpleCmd: null mMessenger");
        }
        else if (mMessenger != null) {
            try {
                // The message carries only the what code, with no target and no data.
                mMessenger.send(Message.obtain(null, cmd));
            } catch (Exception e) {
                Log.e("yy-biz", "send message to Video CallBack failed", e);
            }
        }
    }

    public void sendImage(ByteBuffer imgbuffer, int width, int height) {
        if (null == mMessenger) {
            Log.w("yy-biz", "sendImage: null mMessenger");
        }
        else if (mMessenger != null) {
            try {
                Message msg = Message.obtain(null, 6001);
                Bundle data = new Bundle();

                // The frame is stored before the message is sent, so it is already in place when
                // the message goes out.
                RawVideoMemory.inst().pushData(imgbuffer);
                data.putInt("IMAGEWIDTH", width);
                data.putInt("IMAGEHEIGHT", height);
                msg.setData(data);
                mMessenger.send(msg);
            } catch (Exception e) {
                Log.e("yy-biz", "send message to Video CallBack failed", e);
            }
        }
    }

    public void sendStatistics(int readCodeRate, int writeCodeRate,
            int bytesRecv, int bytesSend) {
        if (null == mMessenger) {
            Log.w("yy-biz", "sendStatistics: null mMessenger");
        }
        else if (mMessenger != null) {
            try {
                Message msg = Message.obtain(null, 5008);
                Bundle data = new Bundle();
                data.putInt("readCodeRate", readCodeRate);
                data.putInt("writeCodeRate", writeCodeRate);
                data.putInt("bytesRecv", bytesRecv);
                data.putInt("bytesSend", bytesSend);
                msg.setData(data);
                mMessenger.send(msg);
            } catch (Exception e) {
                Log.e("yy-biz", "send message to Video CallBack failed", e);
            }
        }
    }
    
    public void sendLossRate(float lossRate) {
        if (null == mMessenger) {
            Log.w("yy-biz", "sendStatistics: null mMessenger");
        } else {
            // The message is built outside the try block here.
            Message msg = Message.obtain(null, 5009);
            Bundle data = new Bundle();
            data.putFloat("lossRate", lossRate);
            msg.setData(data);
            try {
                // Only RemoteException is caught here, whereas the other send methods catch any
                // Exception.
                mMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
