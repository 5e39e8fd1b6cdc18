/*
 * Dispatches numbered call-control messages on the handler's Looper, turning requests into
 * JniManager native calls and native results into notices and media connect or disconnect calls on
 * the RealTimeAnswerPADPaintActivity set through setActivity. On an outgoing call, START_CALL
 * records the call type and clears the readiness flags, then ON_REQUEST_CHANNAL stores each
 * channel by media type (arg1 0 audio, 1 video), connects its media and starts the IM call. On an
 * incoming call, JOIN_CHANNAL builds channel messages and joins at once or through an accept
 * dialog, then ON_JOIN_CHANNAL connects media. The static activity must be set before any message
 * arrives, and the static handler before join or register results arrive; local and remote IM
 * numbers from setIMNum feed most native calls.
 */
package com.duowan.mobile.yysimclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dalnebex.callteacher.activity.RealTimeAnswerPADPaintActivity;
import com.dalnebex.callteacher.mobile.R;

import java.util.ArrayList;

public class UIEventHandler extends Handler
{
    /**
     * Values for msg.what; ON_MILIAOPROXY_CONNECTED (2) has a case that does nothing, and codes 25
     * to 31 have no case, so those messages only produce the log line.
     */
    public static final int START_SETUPNETWORKENV = 1;
    public static final int START_CALL = 3;
    public static final int ON_REQUEST_CHANNAL = 4;
    public static final int JOIN_CHANNAL = 5;
    public static final int ON_JOIN_CHANNAL = 6;
    public static final int DROP_CHANNAL = 7;
    public static final int ON_DROP_CHANNAL = 8;
    public static final int LEAVE_CHANNAL = 9;
    public static final int ON_LEAVE_CHANNAL = 10;
    public static final int REGISTER_IM = 11;
    public static final int ON_REGISTER_IM = 12;
    public static final int UNREGISTER_IM = 13;
    public static final int ON_UNREGISTER_IM = 14;
    public static final int IM_USER_STATQUERY = 15;
    public static final int ON_IM_USER_STATQUERY = 16;
    public static final int ON_REQUEST_CHANNAL_FAIL = 17;
    public static final int ON_JOIN_CHANNAL_FAIL = 18;
    public static final int INVITE_CALL = 19;
    public static final int ON_IMPROXY_CONNECTED = 20;
    public static final int REGET_CHANNEL = 21;
    public static final int ON_REGET_CHANNEL_RES = 22;
    public static final int ON_RESET_CHANNEL = 23;
    public static final int ON_KILL_USER = 24;
    public static final int PREPARE_AUDIO_LOOP = 25;
    public static final int OPEN_RECORD_DEVICE_OK = 26;
    public static final int RECORD_OVER = 27;
    public static final int OPEN_RECORD_DEVICE_ERROR = 28;
    public static final int OPEN_PLAYBACK_DEVICE_OK = 29;
    public static final int OPEN_PLAYBACK_DEVICE_ERROR = 30;
    public static final int END_AUDIO_LOOP = 31;
    public static final int ON_MILIAOPROXY_CONNECTED = 2;

    /**
     * Shared by every instance and cast to RealTimeAnswerPADPaintActivity on each use, so it must
     * be that activity type.
     */
    private static Activity mActivity = null;
    /**
     * Receives status messages built with only obj text and an arg1 code (333, 334, 889), so their
     * what is 0.
     */
    private static Handler mHandler = null;

    /**
     * Runs nativeStartSetupNetworkEnv; START_SETUPNETWORKENV replaces it with a new thread once
     * the old one has ended.
     */
    private Thread mNetworkThread = null;
    /**
     * Channel data per media type: audio for type 0, video for type 1; arg1 or arg2 selects
     * between them in the handlers.
     */
    private ChannalMessage mAudioChannalMsg = null;
    private ChannalMessage mVideoChannalMsg = null;

    private boolean mCtrlSocketInited = false;
    private int mLocalIMNum = 0;
    private int mRemoteIMNum = 0;
    /**
     * 0 audio, 1 video, 2 both; for 2 the IM call waits until both channel results have set
     * mAuidoOK and mVideoOK.
     */
    private int mCallType = 0;
    private boolean mAuidoOK = false;
    private boolean mVideoOK = false;
    /**
     * Non-zero while a network restart is pending, so a second START_SETUPNETWORKENV in that time
     * is ignored; the restart thread resets it to 0.
     */
    private int mSetupEnvCount = 0;

    public static void setActivity(Activity act) {
        mActivity = act;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public static void setHanlder(Handler handler) {
        mHandler = handler;
    }

    /**
     * Only creates the network thread; it is not started here.
     */
    public UIEventHandler(Looper looper) {
        super(looper);
        mNetworkThread = new Thread(new Runnable() {
            public void run() {
                JniManager.getInstance().nativeStartSetupNetworkEnv();
            }
        });
        mNetworkThread.setName("yysimclient_network");
    }

    @Override
    public void handleMessage(Message msg) {
        // The cast happens before the switch, so even ignored codes need the activity set.
        RealTimeAnswerPADPaintActivity act = (RealTimeAnswerPADPaintActivity)
                mActivity;
        Resources res = act.getResources();
        ChannalMessage chMsg = null;

        Log.v("UIEventHandler", "handleMessage:" + msg.what);
        switch (msg.what) {
        case ON_MILIAOPROXY_CONNECTED:
            break;
        case START_SETUPNETWORKENV:
        	// Claims the restart slot before any work, so repeated requests do not spawn several
        	// waiting threads.
        	if(mSetupEnvCount==0) {
        		mSetupEnvCount++;
        		if(null!=mNetworkThread) {
        			// The epoll stop is requested first, then a helper thread waits for the old
        			// thread so this Looper thread is not blocked.
        			JniManager.getInstance().nativeStopEpoll();
        			// Wait for the old network thread to exit, then start a fresh one
        			Thread thread = new Thread(new Runnable(){

						public void run() {
							// Polls every 500 ms; a thread that was never started is not alive, so
							// in that case the new thread starts at once.
							while(mNetworkThread.isAlive()) {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							
							mNetworkThread = new Thread(new Runnable() {
								public void run() {
									JniManager.getInstance().nativeStartSetupNetworkEnv();
								}
							});
					        mNetworkThread.setName("yysimclient_network");
					        mNetworkThread.start();
					        // Cleared only after the new thread has started, which reopens the
					        // slot for the next restart.
					        mSetupEnvCount = 0;
						}
        			});
        			thread.start();
        		}
        	}
            break;
        case START_CALL:
        {    	
            Log.v("UIEventHandler", "START_CALL msg.arg1:" + msg.arg1);
            // arg1 is the call type; the local IM number goes with it to nativeStartCall.
            mCallType = msg.arg1;
            mAuidoOK = false;
            mVideoOK = false;
            JniManager.getInstance().nativeStartCall(msg.arg1, mLocalIMNum);
            break;
        }
        case ON_REQUEST_CHANNAL:
            // Activity state and notice are updated even when obj is null; the rest only runs with
            // a channel.
            act.setChannalInfo((ChannalMessage) msg.obj, false, msg.arg1);
            act.sendNotice(res.getString(
                    R.string.string_calling_requestchannal_suc) + "\n" + String.valueOf(msg.obj));

            // Example with mCallType 2: the audio result (arg1 0) sets mAuidoOK and connects audio
            // but starts no call; the video result (arg1 1) then sees both flags true and calls
            // nativeStartIMCall(2, ...) with the video channel's mSid.
            if (msg.obj != null) {
            	if(msg.arg1 == 0) {
                    mAuidoOK = true;
                    mAudioChannalMsg = (ChannalMessage) msg.obj;
                } else if(msg.arg1 == 1){
                    mVideoOK = true;
                    mVideoChannalMsg = (ChannalMessage) msg.obj;
                }

                connectMedia(msg.arg1);

                chMsg = msg.arg1 == 0 ? mAudioChannalMsg : mVideoChannalMsg;
                if(mCallType == 2) {
                	if(mAuidoOK && mVideoOK) {
                        JniManager.getInstance().nativeStartIMCall(2, mLocalIMNum, mRemoteIMNum,
                            chMsg.mSid);                		
                	}
                } else {
                    // For audio-only or video-only calls, arg1 itself is the IM call type and the
                    // channel just stored supplies the sid.
                    JniManager.getInstance().nativeStartIMCall(msg.arg1, mLocalIMNum, mRemoteIMNum,
                            chMsg.mSid);
                }                
            }
            break;
        case ON_REQUEST_CHANNAL_FAIL:
            act.setChannalInfo((ChannalMessage) msg.obj, false, msg.arg1);

            act.sendNotice(res.getString(
                    R.string.string_calling_requestchannal_fail)
                    + ":"
                    + msg.arg1
                    + "\n");

            break;
        case INVITE_CALL:
            // arg2 is the media type and arg1 the remote IM number, used here in place of
            // mRemoteIMNum; only audio is handled, reusing the stored audio channel's mSid.
            if (msg.arg2 == 0) {
                JniManager.getInstance().nativeStartIMCall(msg.arg2, mLocalIMNum, msg.arg1, mAudioChannalMsg.mSid);
            }
            break;
        case JOIN_CHANNAL:
            // Incoming call: arg2 is the type and arg1 becomes the third ChannalMessage
            // constructor argument.
            mCallType = msg.arg2;
            mAuidoOK = false;
            mVideoOK = false;
            act.sendNotice(res.getString(
                    R.string.string_call_coming)
                    + ":"
                    + msg.arg2
                    + "\n");

            // Audio joins immediately with no prompt; video and audio-video wait for the user in a
            // dialog.
            if (msg.arg2 == 0) {
                mAudioChannalMsg = new ChannalMessage(mLocalIMNum, 0, msg.arg1,
                                null, 0, 0, null);
                JniManager.getInstance().nativeJoinCall(0, mRemoteIMNum, mLocalIMNum, mAudioChannalMsg.mSid);
            } else if (msg.arg2 == 1){
                mVideoChannalMsg = new ChannalMessage(mLocalIMNum, 0, msg.arg1,
                        null, 0, 1, null);

                openVideoAcceptDialog();
            } else if (msg.arg2 == 2) {
                // Both channels get the same arg1 and differ only in the sixth argument, 0 for
                // audio and 1 for video.
                mAudioChannalMsg = new ChannalMessage(mLocalIMNum, 0, msg.arg1,
                        null, 0, 0, null);
                mVideoChannalMsg = new ChannalMessage(mLocalIMNum, 0, msg.arg1,
                        null, 0, 1, null);
                openAVAcceptDialog();
            }

            break;
        case ON_JOIN_CHANNAL:
        {
            act.setChannalInfo((ChannalMessage) msg.obj, true, msg.arg1);
            final String noticeStr = res.getString(
                    R.string.string_called_joinchannal_suc)
                    + "\n" + String.valueOf(msg.obj);
            act.sendNotice(noticeStr);

            if (msg.obj != null) {
                if(msg.arg1 == 0){
                    mAudioChannalMsg = (ChannalMessage) msg.obj;
                } else if (msg.arg1 == 1){
                    mVideoChannalMsg = (ChannalMessage) msg.obj;
                }

                // Tells mHandler the join succeeded with code 334; sent before media connects.
                Message msg2 = new Message();
                msg2.obj = "语音连接建立成功";
                msg2.arg1 = 334;
                mHandler.sendMessage(msg2);
                
                connectMedia(msg.arg1);
            }
            break;
        }
        case ON_JOIN_CHANNAL_FAIL:
        {
            act.setChannalInfo((ChannalMessage) msg.obj, false, msg.arg1);
            act.sendNotice(res.getString(
                    R.string.string_called_joinchannal_fail)
                    + ":"
                    + msg.arg1
                    + "\n");

            // Failure is reported to mHandler with code 333 and no media is connected.
            Message msg2 = new Message();
            msg2.obj = "语音连接建立失败";
            msg2.arg1 = 333;
            mHandler.sendMessage(msg2);

            break;
        }
        case DROP_CHANNAL:
            // Call state is reset and media for arg1 disconnected before the native drop; the
            // stored channel fields are kept.
            mCallType = 0;
            mAuidoOK = false;
            mVideoOK = false;
            disConnectMeidia(msg.arg1);

            chMsg = msg.arg1 == 0 ? mAudioChannalMsg : mVideoChannalMsg;            
            // No native drop is sent when no channel was stored for that type.
            if (chMsg != null) {
                JniManager.getInstance().nativeDropCall(msg.arg1, chMsg.mMid, chMsg.mUid, chMsg.mSid);
            }

            break;
        case ON_DROP_CHANNAL:
            act.setChannalInfo(null, false, msg.arg1);

            act.sendNotice(res.getString(R.string.string_calling_endcall_suc)
                    + ":" + msg.arg1);
            break;
        case LEAVE_CHANNAL:
            // Same reset as DROP_CHANNAL, but nativeLeaveCall is sent with the channel's mid, uid
            // and sid.
            mCallType = 0;
            mAuidoOK = false;
            mVideoOK = false;
            disConnectMeidia(msg.arg1);

            chMsg = msg.arg1 == 0 ? mAudioChannalMsg : mVideoChannalMsg;
            if (chMsg != null) {
                JniManager.getInstance().nativeLeaveCall(msg.arg1, chMsg.mMid, chMsg.mUid, chMsg.mSid);
            }
            
            break;
        case ON_LEAVE_CHANNAL:
            act.setChannalInfo(null, true, msg.arg1);

            act.sendNotice(res.getString(R.string.string_called_endcall_suc)
                    + ":" + msg.arg1);

            // When the activity's bGetYYip is set, the control socket is marked uninitialised and
            // ON_IMPROXY_CONNECTED is posted to this handler, which unregisters and registers IM
            // again.
            if (act.bGetYYip) {
                mCtrlSocketInited = false;
                sendEmptyMessage(ON_IMPROXY_CONNECTED);
            }

            break;
        case REGISTER_IM:
            act.sendNotice(res.getString(R.string.string_usr_im_login));
            JniManager.getInstance().nativeRegisterIM(mLocalIMNum);
            break;	
        case ON_REGISTER_IM:
        {
            String registerStr = res.getString(R.string.string_im_login_suc);
            boolean bRegister = false;

            // arg2 carries the result: 1 is failure, 100 or more is passed back to
            // nativeRegisterIMEx for a second registration (e.g. 150 gives
            // nativeRegisterIMEx(local, 150)), and any other value is success and sends code 889
            // to mHandler.
            if (msg.arg2 == 1) {
                registerStr = res.getString(R.string.string_im_login_fail);
            } else if (msg.arg2 >= 100) {
                registerStr = res.getString(R.string.string_im_login_key);
                bRegister = true;
            } else {
                Message msg2 = new Message();
                msg2.obj = "通知老师call学生";
                msg2.arg1 = 889;
                mHandler.sendMessage(msg2);    
            }

            act.sendNotice(res.getString(R.string.string_im_login_res)
                    + registerStr + ":" + msg.arg1);

            if (bRegister) {
                act.sendNotice(res.getString(R.string.string_usr_im_login));
                JniManager.getInstance().nativeRegisterIMEx(mLocalIMNum,
                        msg.arg2);
            }

            break;
        }
        case UNREGISTER_IM:
            act.sendNotice(res.getString(R.string.string_im_logout));
            JniManager.getInstance().nativeUnRegisterIM(mLocalIMNum);
            break;
        case ON_UNREGISTER_IM:
            break;
        case IM_USER_STATQUERY:
            act.sendNotice(res.getString(
                    R.string.string_im_login_statquerying));
            JniManager.getInstance().nativeQueryIMStat(msg.arg1);
            break;
        case ON_IM_USER_STATQUERY:
        {
            String statStr = res.getString(R.string.string_im_login_suc);

            // Only arg2 1 counts as failure; any other value is shown as success.
            if (msg.arg2 == 1) {
                statStr = res.getString(R.string.string_im_login_fail);
            }

            act.sendNotice(res.getString(R.string.string_im_login_statquery)
                    + statStr);
            break;
        }
        case ON_IMPROXY_CONNECTED:
            act.sendNotice(res.getString(R.string.string_improxy_connected)
                    + ":" + msg.arg1);

            // Marks the control socket initialised; ON_LEAVE_CHANNAL clears it before reposting
            // this message.
            if (!mCtrlSocketInited) {
                mCtrlSocketInited = true;
            }

            // Unregisters, then sleeps 100 ms on this Looper's thread so the unregister goes out
            // before nativeRegisterIMEx is called with 0.
            try {
                act.sendNotice(res.getString(R.string.string_im_logout));
                JniManager.getInstance().nativeUnRegisterIM(mLocalIMNum);
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            act.sendNotice(res.getString(R.string.string_usr_im_login));
            JniManager.getInstance().nativeRegisterIMEx(mLocalIMNum, 0);
            break;
        case REGET_CHANNEL:        	
            // Only the audio channel is re-fetched, as type 0, and nothing is sent until an audio
            // channel exists.
            if (mAudioChannalMsg != null) {
                JniManager.getInstance().nativeRegetChannel(0,
                        mAudioChannalMsg.mMid, mAudioChannalMsg.mUid,
                        mAudioChannalMsg.mSid);
            }

            break;
        case ON_REGET_CHANNEL_RES:
        {
            // obj must be an ArrayList of ChannalMessage; the cast is unchecked and the list goes
            // unchanged to the activity.
            ArrayList<ChannalMessage> regetServerList = (ArrayList<ChannalMessage>) msg.obj;
            act.sendNotice(res.getString(
                    R.string.string_usr_on_reget_channel_res));

            act.onRegetChannelRes(regetServerList);
            break;
        }
        case ON_RESET_CHANNEL:
        {
            // obj must be an ArrayList of ChannalMessage, passed unchanged to the activity's reset
            // handler.
            ArrayList<ChannalMessage> resetServerList = (ArrayList<ChannalMessage>) msg.obj;
            act.sendNotice(res.getString(R.string.string_usr_on_reset_channel));

            act.onResetChannelReq(resetServerList);
            break;
        }
        case ON_KILL_USER:
            act.onKillUser(msg.arg1);
            break;
        }
    }

    /**
     * local true sets the caller's own number; false sets the peer used by call and join requests.
     */
    public void setIMNum(int num, boolean local) {
        if (local)
            mLocalIMNum = num;
        else
            mRemoteIMNum = num;
    }

    /**
     * Starts from the remote number and swaps in the local one when asked.
     */
    public int getIMNum(boolean local) {
        int number = mRemoteIMNum;

        if (local)
            number = mLocalIMNum;

        return number;
    }

    /**
     * Accept disconnects existing audio media and joins as audio with the stored audio channel's
     * mSid; refuse only dismisses the dialog and sends nothing.
     */
    public void openAudioAcceptDialog() {
        final RealTimeAnswerPADPaintActivity act = (RealTimeAnswerPADPaintActivity)
                mActivity;
        final Resources res = act.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage( res.getString(
                R.string.string_accept_call) + mRemoteIMNum + "?");
        builder.setTitle(res.getString(
                R.string.string_call_coming) + ":" + res.getString(R.string.string_audio));
        builder.setPositiveButton(res.getString(R.string.string_accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // mActivity is read again at click time, so a replaced activity is the one used.
                RealTimeAnswerPADPaintActivity tempAct = (RealTimeAnswerPADPaintActivity)
                        mActivity;
                tempAct.disConnectMedia(0);
                JniManager.getInstance().nativeJoinCall(0, mRemoteIMNum, mLocalIMNum,
                        mAudioChannalMsg.mSid);
            }

        });

        builder.setNegativeButton(res.getString(R.string.string_refuse),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });

        builder.create().show();
    }

    /**
     * Accept disconnects video media and joins as type 1 with the video channel built in
     * JOIN_CHANNAL; refuse sends no native call.
     */
    public void openVideoAcceptDialog() {
        final RealTimeAnswerPADPaintActivity act = (RealTimeAnswerPADPaintActivity)
                mActivity;
        final Resources res = act.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(
                res.getString(R.string.string_accept_call) + mRemoteIMNum + "?");
        builder.setTitle(
                res.getString(R.string.string_call_coming) + ":" + res.getString(R.string.string_video));
        builder.setPositiveButton(res.getString(R.string.string_accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                RealTimeAnswerPADPaintActivity tempAct = (RealTimeAnswerPADPaintActivity)
                        mActivity;
                tempAct.disConnectMedia(1);
                JniManager.getInstance().nativeJoinCall(1, mRemoteIMNum, mLocalIMNum, 
                		mVideoChannalMsg.mSid);
            }

        });
        builder.setNegativeButton(res.getString(R.string.string_refuse),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });
        builder.create().show();
    }

    /**
     * Accept disconnects both media types and joins as type 2, passing the video channel's mSid,
     * which JOIN_CHANNAL built from the same arg1 as the audio one.
     */
    public void openAVAcceptDialog() {
        final RealTimeAnswerPADPaintActivity act = (RealTimeAnswerPADPaintActivity)mActivity;
        final Resources res = act.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(
                res.getString(R.string.string_accept_call) + mRemoteIMNum + "?");
        builder.setTitle(
                res.getString(R.string.string_call_coming) + ":" + res.getString(R.string.string_av));
        builder.setPositiveButton(res.getString(R.string.string_accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                RealTimeAnswerPADPaintActivity tempAct = (RealTimeAnswerPADPaintActivity)mActivity;
                tempAct.disConnectMedia(0);
                tempAct.disConnectMedia(1);
                JniManager.getInstance().nativeJoinCall(2, mRemoteIMNum, mLocalIMNum, 
                		mVideoChannalMsg.mSid);
            }

        });
        builder.setNegativeButton(res.getString(R.string.string_refuse),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });

        builder.create().show();
    }

    /**
     * Type 0 picks the audio channel and any other value the video one; nothing is connected until
     * that channel is stored.
     */
    public void connectMedia(int nType) {
        ChannalMessage msg = nType == 0 ? mAudioChannalMsg : mVideoChannalMsg;
        if (null != msg) {
        	RealTimeAnswerPADPaintActivity activity = (RealTimeAnswerPADPaintActivity)mActivity;
        	activity.connectMedia(nType, msg);
        }
    }

    /**
     * Disconnects unconditionally, even when no channel was stored for that type.
     */
    public void disConnectMeidia(int nType) {
    	RealTimeAnswerPADPaintActivity activity = (RealTimeAnswerPADPaintActivity)mActivity;
        activity.disConnectMedia(nType);
    }
}
