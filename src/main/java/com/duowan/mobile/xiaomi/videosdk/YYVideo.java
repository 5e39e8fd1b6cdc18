/*
 * Runs a two-way video call on the client side. Camera preview frames are converted to a planar Y,
 * V, U layout, rotated or mirrored, copied into double-buffered preview arrays for one
 * GLSurfaceView and handed to the encoder at a paced rate. Remote frames arrive as messages on a
 * private handler thread, are copied into a second double buffer and drawn in the other view.
 * Control and statistics travel to and from a bound service through Messengers. The expected order
 * is construct, bind, setSurfaceView, startVideo and resumeCapture, then stopVideo and unbind.
 * cameraLock, previewDataLock, remoteDataLock and renderLock guard the state that the camera,
 * handler and GL threads share.
 */
package com.duowan.mobile.xiaomi.videosdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;

import com.duowan.mobile.codec.IVideoEncoder;
import com.duowan.mobile.env.Env;
import com.duowan.mobile.util.CPUFeatures;
import com.duowan.mobile.util.Log;
import com.yy.mobile.util.SdkEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class YYVideo {
	
	/**
	 * Vertex shader shared by every GL ES 2 program. It transforms the quad by uMVPMatrix and
	 * passes the texture coordinate through. The two border inputs are set once as constant
	 * attributes with glVertexAttrib1f, not as per-vertex arrays, so every fragment sees the same
	 * border fractions.
	 */
	private static final String vertexShaderCode = 
        "uniform mat4 uMVPMatrix;" +
		"attribute vec4 position;" +
        "attribute mediump vec4 textureCoordinate;" +
		"attribute mediump float xBorderInput;" +
		"attribute mediump float yBorderInput;" +
        "varying mediump vec2 coordinate;" +
		"varying mediump float xBorder;" +
		"varying mediump float yBorder;" +
		"void main()" +
		"{" +
		"    gl_Position = uMVPMatrix * position;" +
		"    coordinate = textureCoordinate.xy;" +
		"    xBorder = xBorderInput;" +
		"    yBorder = yBorderInput;" +
		"}";

	/**
	 * Plain YUV-to-RGB fragment shader. Y, U and V come from three single-channel textures on
	 * units 0 to 2. The offsets remove the 16/256 luma floor and centre chroma at zero, and the
	 * column-major matrix yields R = 1.164Y + 1.596V, G = 1.164Y - 0.391U - 0.813V and B = 1.164Y
	 * + 2.018U. Fragments closer to an edge than xBorder or yBorder are painted white, which forms
	 * the view frame.
	 */
	private static final String fragmentShaderCode =
		"precision mediump float;" +
		"varying  mediump float xBorder;" +
		"varying  mediump float yBorder;" +
		"uniform sampler2D SamplerY;" +
		"uniform sampler2D SamplerU;" +
		"uniform sampler2D SamplerV;" +
		"varying mediump vec2 coordinate;" +
		"void main()" +
		"{" +
		"    mediump vec3 yuv;" +
		"    mediump vec3 rgb;" +
		"    if(coordinate.x < xBorder || coordinate.x > (1.0-xBorder) || coordinate.y < yBorder || coordinate.y > (1.0-yBorder)) {" +
		"        gl_FragColor = vec4(1.0, 1.0, 1.0, 1.0);" +
		"    } else {" +
		"        yuv.x = texture2D(SamplerY, coordinate).r;" +
		"        yuv.y = texture2D(SamplerU, coordinate).r;" +
		"        yuv.z = texture2D(SamplerV, coordinate).r;" +
		"        yuv.xyz = yuv.xyz + vec3(-0.0625, -0.5, -0.5);" +
		"        rgb = mat3(  1.164,   1.164,   1.164," +
		"                         0,   -.391,   2.018," +
		"                     1.596,   -.813,       0) * yuv;" +
		"        gl_FragColor = vec4(rgb, 1);" +
		"    }" +
		"}";

	// for flesh color
	static final int PROGRAM_COUNT = 3;
	/**
	 * Flesh settings are matched exactly by GLES20ImageRender.getProgram: 0 selects program 0, 5
	 * selects program 1 and 10 selects program 2. Any other value falls back to program 0.
	 */
	public static final int DISPLAY_AUTO_FLESH_NONE = 0;
	public static final int DISPLAY_AUTO_FLESH_HALF = 5;
	public static final int DISPLAY_AUTO_FLESH_FULL = 10;

	/**
	 * Skin-tone variant. Chroma is rotated into h = V + 2U and s = 2V - U. A gain near the point
	 * (h, s) = (0, 0.1035) is scaled by 2.5 and clamped to 0..1. The gain shrinks h and adds up to
	 * gain*0.125*s to s, and the last two lines invert the rotation exactly. With gain 0 this
	 * gives 0.2h + 0.4s = V and 0.4h - 0.2s = U, so pixels outside the target keep their colour.
	 * For a grey pixel (U = V = 0), gain = 0.2 - 0.1035 - 0.05175 = 0.04475, times 2.5 gives about
	 * 0.112.
	 */
	private static final String fragmentShaderCodeAutoFleshHalf =
		"precision mediump float;" +
		"varying  mediump float xBorder;" +
		"varying  mediump float yBorder;" +
		"uniform sampler2D SamplerY;" +
		"uniform sampler2D SamplerU;" +
		"uniform sampler2D SamplerV;" +
		"varying mediump vec2 coordinate;" +
		"void main()" +
		"{" +
		"    mediump vec3 yuv;" +
		"    mediump vec3 rgb;" +
		"\t  mediump float dist_hue;" +
		"    mediump float dist_sat;" +
		"    mediump float abs_dist_hue;" +
		"    mediump float abs_dist_sat;" +
		"    mediump float gain;" +
		"    if(coordinate.x < xBorder || coordinate.x > (1.0-xBorder) || coordinate.y < yBorder || coordinate.y > (1.0-yBorder)) {" +
		"        gl_FragColor = vec4(1.0, 1.0, 1.0, 1.0);" +
		"    } else {" +
		"        yuv.x = texture2D(SamplerY, coordinate).r;" +
		"        yuv.y = texture2D(SamplerU, coordinate).r;" +
		"        yuv.z = texture2D(SamplerV, coordinate).r;" +
		"        yuv.xyz = yuv.xyz + vec3(-0.0625, -0.5, -0.5);" +
		"\t\t dist_hue = yuv.z + 2.0*yuv.y;" +
		"\t\t abs_dist_hue = abs(dist_hue);" +
		"\t\t dist_sat = 2.0*yuv.z - yuv.y;" +
		"\t\t abs_dist_sat = abs(dist_sat - 0.1035);" +
		"\t\t gain = 0.2 - max(abs_dist_hue,abs_dist_sat)  - ((abs_dist_hue + abs_dist_sat)*0.5);" +
		"\t\t gain = gain * 2.5;" +
		"\t\t gain = clamp(gain, 0.0, 1.0);" +
		"\t\t dist_hue = (1.0 - gain)*dist_hue;" +
		"\t\t gain = gain * 0.125 * dist_sat;" +
		"\t\t gain = max(0.0, gain);" +
		"\t\t dist_sat = dist_sat + gain;" +
		"\t\t yuv.z = 0.2*dist_hue + 0.4*dist_sat;" +
		"\t\t yuv.y = 0.4*dist_hue - 0.2*dist_sat;" +
		"        rgb = mat3(  1.164,   1.164,   1.164," +
		"                         0,   -.391,   2.018," +
		"                     1.596,   -.813,       0) * yuv;" +
		"        gl_FragColor = vec4(rgb, 1);" +
		"    }" +
		"}";

	/**
	 * Identical to the half variant except that the gain is multiplied by 5.0. The same distance
	 * therefore reaches full gain twice as fast: the grey pixel example gives about 0.224 instead
	 * of 0.112.
	 */
	private static final String fragmentShaderCodeAutoFleshFull =
		"precision mediump float;" +
		"varying  mediump float xBorder;" +
		"varying  mediump float yBorder;" +
		"uniform sampler2D SamplerY;" +
		"uniform sampler2D SamplerU;" +
		"uniform sampler2D SamplerV;" +
		"varying mediump vec2 coordinate;" +
		"void main()" +
		"{" +
		"    mediump vec3 yuv;" +
		"    mediump vec3 rgb;" +
		"\t  mediump float dist_hue;" +
		"    mediump float dist_sat;" +
		"    mediump float abs_dist_hue;" +
		"    mediump float abs_dist_sat;" +
		"    mediump float gain;" +
		"    if(coordinate.x < xBorder || coordinate.x > (1.0-xBorder) || coordinate.y < yBorder || coordinate.y > (1.0-yBorder)) {" +
		"        gl_FragColor = vec4(1.0, 1.0, 1.0, 1.0);" +
		"    } else {" +
		"        yuv.x = texture2D(SamplerY, coordinate).r;" +
		"        yuv.y = texture2D(SamplerU, coordinate).r;" +
		"        yuv.z = texture2D(SamplerV, coordinate).r;" +
		"        yuv.xyz = yuv.xyz + vec3(-0.0625, -0.5, -0.5);" +
		"\t\t dist_hue = yuv.z + 2.0*yuv.y;" +
		"\t\t abs_dist_hue = abs(dist_hue);" +
		"\t\t dist_sat = 2.0*yuv.z - yuv.y;" +
		"\t\t abs_dist_sat = abs(dist_sat - 0.1035);" +
		"\t\t gain = 0.2 - max(abs_dist_hue,abs_dist_sat)  - ((abs_dist_hue + abs_dist_sat)*0.5);" +
		"\t\t gain = gain * 5.0;" +
		"\t\t gain = clamp(gain, 0.0, 1.0);" +
		"\t\t dist_hue = (1.0 - gain)*dist_hue;" +
		"\t\t gain = gain * 0.125 * dist_sat;" +
		"\t\t gain = max(0.0, gain);" +
		"\t\t dist_sat = dist_sat + gain;" +
		"\t\t yuv.z = 0.2*dist_hue + 0.4*dist_sat;" +
		"\t\t yuv.y = 0.4*dist_hue - 0.2*dist_sat;" +
		"        rgb = mat3(  1.164,   1.164,   1.164," +
		"                         0,   -.391,   2.018," +
		"                     1.596,   -.813,       0) * yuv;" +
		"        gl_FragColor = vec4(rgb, 1);" +
		"    }" +
		"}";
	
	/**
	 * Full-viewport quad given in triangle-strip order, so four vertices draw two triangles.
	 */
	private float[] squareVertices = {-1.0f, -1.0f,
			                      1.0f, -1.0f,
			                      -1.0f,  1.0f,
			                      1.0f,  1.0f, };

	/**
	 * The t coordinate is flipped against the vertex y, so the bottom vertices sample t = 1. Row 0
	 * of the uploaded image sits at t = 0 and appears at the top.
	 */
	private float[] textureVertices = {0.0f, 1.0f,
			                    1.0f, 1.0f,
			                    0.0f, 0.0f,
			                    1.0f, 0.0f, };

	/**
	 * These constants index formatMappings and are the only values setPreviewFormat accepts.
	 */
	public static final int IMAGE_FORMAT_NV21 = 0;
	public static final int IMAGE_FORMAT_YV12 = 1;
	/**
	 * When Build.MODEL is in this list, openCamerma never selects YV12 even if the camera
	 * advertises it, and falls back to NV21 with software deinterleaving.
	 */
	public static final List<String> Yv12UnsupportedModels = new ArrayList<String>();
	/**
	 * When Build.MODEL is in this list, NV21-path frames are treated as already planar.
	 * onPreviewFrame only exchanges the two quarter planes instead of deinterleaving them.
	 */
	public static final List<String> Yuv420pModels = new ArrayList<String>();

	static {
		Yv12UnsupportedModels.add("Nexus S");
		Yv12UnsupportedModels.add("SGH-T959");
		Yv12UnsupportedModels.add("HUAWEI C8812E");
		Yv12UnsupportedModels.add("HUAWEI U8825D");
		Yv12UnsupportedModels.add("HUAWEI C8825D");
		Yv12UnsupportedModels.add("GT-I9220");
		Yv12UnsupportedModels.add("GT-I9228");
		Yv12UnsupportedModels.add("SCH-I889");
		Yv12UnsupportedModels.add("GT-I9100");
		Yv12UnsupportedModels.add("GT-I9000");
		Yv12UnsupportedModels.add("HTC X315e");
		Yv12UnsupportedModels.add("GT-N7005");
		Yv12UnsupportedModels.add("Lenovo S899t");
        Yv12UnsupportedModels.add("KFTT");
		Yv12UnsupportedModels.add("HTC Sensation XE with Beats Audio Z715e");

		Yuv420pModels.add("ZTE-T U880");
		Yuv420pModels.add("MT680");
		Yuv420pModels.add("Lenovo A668t");
	}
	
	/**
	 * Picks one of two native builds depending on CPUFeatures.getCpuArch() returning 1.
	 * CPUFeatures.init() must run first, as the constructor does. A missing library throws
	 * UnsatisfiedLinkError, which the constructor catches and logs.
	 */
	public static void initModule()
	{
		if (CPUFeatures.getCpuArch() == 1) {
			System.loadLibrary("videosdk");
			Log.i("yy-video", "#### neon videosdk loaded");
		} else {
			System.loadLibrary("videosdk_noneon");
			Log.i("yy-video", "#### no-neon videosdk loaded");
		}
	}
	
	/**
	 * Quality codes are raised by LowQualityMonitor. The flesh codes arrive from the service and
	 * make EventHandler switch the matching view to full skin-tone processing.
	 */
	public static final int OP_LOW_VIDEO_QUALITY = 10000;
	public static final int OP_NORMAL_VIDEO_QUALITY = 10001;
	public static final int OP_REMOTE_OPEN_AUTO_FLESH = 11000;
	public static final int OP_LOCAL_OPEN_AUTO_FLESH = 11001;
	
	/**
	 * Message 'what' codes sent to the service by the methods below.
	 */
	public static final int OP_START_VIDEO = 1000;
	public static final int OP_STOP_VIDEO = 1100;
	public static final int OP_STOP_VIDEO_STAT = 1101;
	public static final int OP_ADD_SERVER_LIST = 1202;
	public static final int OP_REMOVE_SERVER_LIST = 1203;
	public static final int OP_RESET_SERVER_LIST = 1201;


	public static final int OP_PREPARE = 1300;

    public static final int OP_CHECK_CONNECT = 1301;
	
	public static final int OP_SET_RESOLUTION = 1500;
	/**
	 * Codes that the service sends back. EventHandler handles statistics, flesh and new-image
	 * messages itself and forwards the rest to OnVideoStatusListener unchanged.
	 */
	public static final int OP_FIRST_IFRAME_ARRIVE = 5002;
	public static final int OP_NETWORK_CONNECTED = 5003;
	public static final int OP_NETWORK_DISCONNECTED = 5004;
    public static final int OP_NETWORK_RECONNECTING = 5010;
	
	public static final int OP_REMOTE_VIDEO_RESOLUTION_CHANGED = 5005;
	public static final int OP_CAMERRA_RESOLUTION_SET = 5006;
	public static final int OP_CAMERRA_OPEN_ERROR = 5007;
	public static final int OP_REFRESH_STATISTICS = 5008;
	public static final int OP_REFRESH_LOSS_RATE= 5009;
	public static final int OP_NEW_IMAGE_RECEIVED = 6001;
	public static final int OP_INVALID_CAMERA_INDEX = 6002;
	public static final int OP_STATE_P2P_CONNECTED = 9000;
	public static final int OP_STATE_P2P_DISCONNECTED = 9001;

    public static final int OP_SET_CODE_RATE_SWITCH = 1800;
    
    public static final int OP_IP = 1200;
    public static final int OP_GET_CODE_RATE = 1600;
    public static final int OP_GET_FRAME_RATE = 1601;
    public static final int OP_GET_BYTES_SEND = 1602;
    public static final int OP_GET_BYTES_RECV = 1603;
    public static final int OP_GET_RTT = 1604;
    public static final int OP_GET_PLAY_DELAY = 1605;
    public static final int OP_GET_LOSS_RATE = 1606;
    public static final int OP_GET_LOSS_COUNT = 1607;
    public static final int OP_GET_IFRAME_INTERVAL = 1608;
    public static final int OP_GET_CODEC_TYPE = 1609;

    public static final int CONGESTION_CONTROL_MOD1 = 1;
    public static final int CONGESTION_CONTROL_MOD2 = 2;
    
    /**
     * Maps IMAGE_FORMAT_NV21 and IMAGE_FORMAT_YV12 to the int passed to
     * Camera.Parameters.setPreviewFormat. ImageFormat.NV21 and ImageFormat.YV12 only exist from
     * API 8 and API 9, so older levels use the literal values in the static block.
     */
    private static final int[] formatMappings = new int[2];

    static {
    	if (Build.VERSION.SDK_INT >= 9) {
    		formatMappings[1] = ImageFormat.YV12;
    	} else {
    		formatMappings[1] = 0x32315659;
    	}
    	if (Build.VERSION.SDK_INT >= 8) {
    		formatMappings[0] = ImageFormat.NV21;
    	} else {
    		formatMappings[0] = 17;
    	}
    }

	private Context mContext = null;
	private Messenger mMessenger = null;
	/**
	 * Messenger to the bound service. It is null until onServiceConnected and again after unbind
	 * or disconnect, and sendMsgToService drops messages while it is null.
	 */
	private Messenger mService = null;

	private HandlerThread mHandlerThread = null;
	private Handler mHandler = null;
	private boolean mIsBound = false;
	private boolean mBindRequested = false;
	private OnServiceBoundListener mServiceBoundListener;

	private String m_localPath  = "";
	
	/**
	 * Volatile so that unlocked null checks in resumeCapture and surfaceCreated see releases made
	 * on other threads. Open, release, autoFocus and addCallbackBuffer all hold cameraLock.
	 */
	private volatile Camera mCamera = null;
	/**
	 * Reentrant because resumeCapture and switchCamera hold it while calling openCamerma and
	 * safeReleaseCamera, which lock it again.
	 */
	ReentrantLock cameraLock = new ReentrantLock();

    public static String appPath;
	
	private OnVideoStatusListener mVideoStatusListener = null;
	private int mInitCodeRate = 100000;
	private int mMinCodeRate = 50000;
	private int mMaxCodeRate = 150000;
	private int mEncodeType = 0;
	private int mDecodeType = 0;
    private int mRCMethodType = CONGESTION_CONTROL_MOD2;
	private int mInitFrameRate = 10;
	/**
	 * Changed only after a successful open, or reset to 0 when a retry falls back to the first
	 * camera.
	 */
	private int mCameraIndex = 0;
	private boolean mSupportMutipleCamera;

	public static final int PREVIEW_ENCODE_RESOLUTION_SELECTION_MODE1 = 1;
	public static final int PREVIEW_ENCODE_RESOLUTION_SELECTION_MODE2 = 2;

	private CameraCtrl mCameraCtrl = new CameraCtrl();
	private PreviewCallBack mPreviewCallBack = new PreviewCallBack();

	private SurfaceView mDummyPreview = null;
	private GLSurfaceView mFrontView = null;
	private GLSurfaceView mBackView = null;
	private GLES10ImageRender backGles10Render = null;
	private GLES20ImageRender backGles20Render = null;
	private GLES10ImageRender frontGles10Render = null;
	private GLES20ImageRender frontGles20Render = null;
	private boolean OpenGLES2Supported = false;

	boolean running = false;

	private AutoFocusTask mAutoFocusTask = new AutoFocusTask();
	/**
	 * Selects which GLSurfaceView shows the local preview; the other view shows the remote stream.
	 * It is read by the camera, handler and GL threads, hence volatile.
	 */
	volatile boolean isPreviewInFront = true;
	private boolean VideoEncoderInited = false;
	/**
	 * The requested format. openCamerma overwrites it with NV21 whenever YV12 is not usable, so
	 * later opens stay on NV21 until setPreviewFormat is called again.
	 */
	int previewFormat = IMAGE_FORMAT_YV12;
	private volatile boolean mIsVideoMuted = false;
	volatile int mLocalFleshSetting = DISPLAY_AUTO_FLESH_NONE;
	volatile int mRemoteFleshSetting = DISPLAY_AUTO_FLESH_NONE;
	int mSelectionMode = PREVIEW_ENCODE_RESOLUTION_SELECTION_MODE2;
	/**
	 * Capture size is the camera preview size in sensor orientation. Encode size is chosen by
	 * getOptimalPreviewSize in display orientation. Decode size is the last remote frame size. All
	 * start at 320x240 and are replaced at runtime.
	 */
	int mCaptureWidth = 320;
	int mCaptureHeight = 240;
	int mPreferEncodeWidth = 320;
	int mPreferEncodeHeight = 240;
	int mEncodeWidth = 320;
	int mEncodeHeight = 240;
	int mDecodeWidth = 320;
	int mDecodeHeight= 240;
	/**
	 * Upper bound on the capture size, used only by selection mode 2 in getOptimalPreviewSize.
	 */
	int mMaxCaptureWidthLimit = 640;
	int mMaxCaptureHeightLimit = 480;
	/**
	 * True when the camera delivers YV12 directly. False means NV21 with interleaved chroma, which
	 * onPreviewFrame repacks into planes.
	 */
	boolean yv12Supported = false;
	boolean isYuv420p = false;
	/**
	 * Scratch buffer of one chroma quarter plane (width*height/4 bytes), used for plane swaps and
	 * NV21 deinterleaving.
	 */
	byte[] convertBuffer;
	String focusMode = Parameters.FOCUS_MODE_AUTO;
	/**
	 * When true, the two chroma quarter planes are exchanged before encoding. Remote frames are
	 * also read with the first quarter plane as U.
	 */
	boolean swapUVPlane = true;

	private boolean openCameraWithCameraId = true;

	private boolean portrait = false;
	private boolean upsideDown = false;

	public void setPreviewEncodeResolutionSelectionMode(int mode) {
		if (mode != PREVIEW_ENCODE_RESOLUTION_SELECTION_MODE1 && mode != PREVIEW_ENCODE_RESOLUTION_SELECTION_MODE2) {
			throw new IllegalArgumentException("param mode of value " + mode + " is invalid.");
		}
		mSelectionMode = mode;
	}

	/**
	 * user 0 sets the local preview setting and user 1 the remote one. The renderer picks the new
	 * value up on its next frame.
	 */
	public void setDisplayAutoFleshMode(int user, int autoFleshMode) {
		Log.i("yy-biz", "YYVideo->setDisplayAutoFleshMode(" + user + "," + autoFleshMode);
		if (user != 0 && user != 1) {
			throw new IllegalArgumentException("param user of value " + user + " is invalid.");
		}
		switch (user) {
			case 0:
				mLocalFleshSetting = autoFleshMode;
				break;
			case 1:
				mRemoteFleshSetting = autoFleshMode;
				break;
			default:
				break;
		}
	}

	/**
	 * Muted frames are still previewed but are not handed to the encoder.
	 */
	public void muteVideo(boolean isMuted) {
		Log.i("yy-biz", "YYVideo->muteVideo(" + isMuted);
		mIsVideoMuted = isMuted;
	}

	public void setPreviewFormat(int previewFormat) {
		if (previewFormat != IMAGE_FORMAT_NV21 && previewFormat != IMAGE_FORMAT_YV12) {
			throw new IllegalArgumentException("preview format should be one of NV21 and YV12");
		}
		this.previewFormat = previewFormat;
	}

	public int getPreviewFormat() {
		return previewFormat;
	}

	/**
	 * Applied at the next camera open, and only if the camera lists the mode as supported.
	 */
	public void setFocusMode(String focusMode) {
		this.focusMode = focusMode;
	}

	/**
	 * Holding cameraLock keeps the camera from being released between the null check and the
	 * autoFocus call.
	 */
	public void autoFocus(Camera.AutoFocusCallback cb) {
		cameraLock.lock();
		try {
			if (mCamera != null) {
				mCamera.autoFocus(cb);
			}
		} finally {
			cameraLock.unlock();
		}
	}

	/**
	 * Passing true stops the U/V plane exchange on both the encode path and the remote display
	 * path.
	 */
	public void fixUVPlanePosition(boolean fixIt) {
		swapUVPlane = !fixIt;
	}

	/**
	 * A new instance is installed on every successful camera open. The warm-up counter and the
	 * black-frame flag therefore restart after each open or camera switch.
	 */
	class MyPreviewCallBack implements PreviewCallback {
		
		private boolean firstNonblackImageArrived = false;
		
		/**
		 * Mirrors in place by reversing the bytes of every luma row, without reordering rows. For
		 * each even luma row i, it also reverses chroma row i/2 in both quarter planes. At 320x240
		 * the chroma planes start at 76800 and 96000, and each chroma row is 160 bytes.
		 */
		private byte[] upsideDown(byte[] data)
		{	
			int[] uvPositions = new int[]{mCaptureHeight*mCaptureWidth, mCaptureHeight*mCaptureWidth*5/4};
			for (int i=0; i<mCaptureHeight; i++) {
				int left = i*mCaptureWidth;
				int right = left + mCaptureWidth - 1;
				while (right > left) {
					byte temp = data[right];
					data[right] = data[left];
					data[left] = temp;
					left++;
					right--;
				}
				if (i % 2 == 0) {
					for (int j=0; j<uvPositions.length; ++j) {
						left = uvPositions[j] + i/2*mCaptureWidth/2;
						right = left + mCaptureWidth/2 - 1;
						while (right > left) {
							byte temp = data[right];
							data[right] = data[left];
							data[left] = temp;
							left++;
							right--;
						}	
					}
				}
			}
			return data;
		}

          /**
           * Flips the frame top to bottom in place. Dimensions are taken after rotation, so
           * portrait swaps width and height. Luma rows are swapped in pairs from both ends until
           * they meet. On even start lines the matching chroma rows are swapped too: with height
           * 240, start 0 and end 239 exchange chroma rows 0 and 119.
           */
          private byte[] convertMirroredImage(byte[] data) {
               int w = 0;
               if(portrait){
                    w = mCaptureHeight;
               } else {
                    w = mCaptureWidth;
               }
               int h = 0;
               if(portrait){
                    h = mCaptureWidth;
               } else {
                    h = mCaptureHeight;
               }
               int width = w;
               int height = h;
               int uPosition = w*h;
               int vPosition = w*h*5/4;

               int endLine = height - 1;
               for (int startLine = 0; startLine < endLine; startLine++, endLine--) {
                    for (int i = 0; i < width; i++) {
                         byte temp = data[endLine * width + i];
                         data[endLine * width + i] = data[startLine * width + i];
                         data[startLine * width + i] = temp;
                    }

                    if ((startLine % 2 != 0)) {
                         continue;
                    }

                    for (int i = 0; i < width; i += 2) {
                         byte temp;
                         temp = data[endLine/2 * (width/2) + uPosition + i/2];
                         data[endLine/2 * (width/2) + uPosition + i/2] = data[startLine/2 * (width/2) + uPosition +i/2];
                         data[startLine/2 * (width/2) + uPosition + i/2] = temp;

                         temp = data[endLine/2 * (width/2) + vPosition + i/2];
                         data[endLine/2 * (width/2) + vPosition + i/2] = data[startLine/2 * (width/2) + vPosition +i/2];
                         data[startLine/2 * (width/2) + vPosition + i/2] = temp;
                    }
             }
             return data;
      
         }
	
		/**
		 * Writes a rotated copy into the shared transformedData. Output row i, column j takes
		 * input row j, column width-1-i, so the input top-right pixel lands at output (0,0). The
		 * output is mCaptureHeight wide and mCaptureWidth tall. Each 2x2 block moves its chroma
		 * samples once, using half dimensions within the quarter planes at offsets W*H and
		 * W*H*5/4.
		 */
		private byte[] rotate270Degree(byte[] data)
		{
			int vPosition = mCaptureHeight*mCaptureWidth;
			int uPosition = mCaptureHeight*mCaptureWidth*5/4;
			for (int i=0; i<mCaptureWidth; i++) {
				for (int j=0; j<mCaptureHeight; j++) {	
					transformedData[i*mCaptureHeight + j] = data[j*mCaptureWidth + (mCaptureWidth-1-i)];
					if ((i % 2 == 0) && (j % 2 == 0)) {
						transformedData[i/2*mCaptureHeight/2 + j/2 + vPosition] = 
							data[(j/2*mCaptureWidth/2 + mCaptureWidth/2-1-i/2) + vPosition];
						transformedData[i/2*mCaptureHeight/2 + j/2 + uPosition] = 
							data[(j/2*mCaptureWidth/2 + mCaptureWidth/2-1-i/2) + uPosition];
					}
				}
			}
			return transformedData;
		}
		
		/**
		 * Same as rotate270Degree but with output row i, column j taken from input row height-1-j,
		 * column i. The input bottom-left pixel therefore lands at output (0,0). The result also
		 * lives in transformedData, not in the camera buffer.
		 */
		private byte[] rotate90Degree(byte[] data)
		{
			int vPosition = mCaptureHeight*mCaptureWidth;
			int uPosition = mCaptureHeight*mCaptureWidth*5/4;
			for (int i=0; i<mCaptureWidth; i++) {
				for (int j=0; j<mCaptureHeight; j++) {	
					transformedData[i*mCaptureHeight + j] = data[(mCaptureHeight-1-j)*mCaptureWidth + i];
					if ((i % 2 == 0) && (j % 2 == 0)) {
						transformedData[i/2*mCaptureHeight/2 + j/2 + vPosition] = 
							data[((mCaptureHeight/2-1-j/2)*mCaptureWidth/2 + i/2) + vPosition];
						transformedData[i/2*mCaptureHeight/2 + j/2 + uPosition] =
							data[((mCaptureHeight/2-1-j/2)*mCaptureWidth/2 + i/2) + uPosition];
					}
				}
			}
			return transformedData;
		}
		
		/**
		 * Reads the frame rate from videoControl and clears the three pacing timestamps, so the
		 * first encoded frame starts a new schedule. It then opens the encoder with the encode
		 * size and the source size in display orientation (portrait swaps them). Successful
		 * encoder output is passed to protoAsmer together with the encode type. Only the first
		 * open after the encoder is closed calls this; later opens call resetEncoderSize.
		 */
		public void initEncoder() {
			mInitFrameRate = Env.videoControl().getFrameRate();
			Log.i("yy-video", "open video encoder, encodeType "+mEncodeType+" initRate "+mInitCodeRate+" frameRate "+mInitFrameRate);
			
			nextEncodeFrameTime = 0;
			addBufferTime = 0;
			sysCaptureTime = 0;
			
			IVideoEncoder.IOnVideoEncodeCallBack encodecb = new IVideoEncoder.IOnVideoEncodeCallBack() {
				
				@Override
				public void onVideoEncodeCallBack(boolean isSuc, ByteBuffer buf,
						int frameType, int pts, int dts, int frameNum) {
					if (isSuc) {
						Env.protoAsmer().asmVideo(mEncodeType, frameNum, frameType, pts, buf);
					}
				}
			};
			
			Env.videoControl().setCodeRateRange(mMinCodeRate,mMaxCodeRate);
			Env.videoEncoder().addEncodeCallback(encodecb);
			Env.videoEncoder().setRcControlMethod(mRCMethodType);
			Env.videoEncoder().open(mEncodeType,mEncodeWidth,mEncodeHeight,
					portrait ? mCaptureHeight:mCaptureWidth,portrait ? mCaptureWidth:mCaptureHeight,mInitCodeRate,mInitFrameRate);
			
		}
		
		public void resetEncoderSize() {
			Env.videoEncoder().resetEncodeSize(mEncodeWidth,mEncodeHeight,
					portrait ? mCaptureHeight:mCaptureWidth,portrait ? mCaptureWidth:mCaptureHeight);
		}

		/**
		 * Counts warm-up frames. The first ten frames after each open are returned to the camera
		 * unprocessed.
		 */
		private int number = 1;
		
		/**
		 * Runs on the camera callback thread for each delivered buffer. The steps are: skip
		 * warm-up frames, pacing drops and black frames; repack chroma to Y, V, U; rotate or
		 * mirror; publish to the preview double buffer; then encode. Every exit path returns the
		 * buffer through addCaptureBuffer, so the single callback buffer keeps cycling.
		 */
		public void onPreviewFrame(byte[] data,Camera camera) {
			if (data == null) {
				Log.i("yy-video", "empty preview frame data");
				return ;
			}
			// Counted before any skip, so the capture count includes dropped frames.
			Env.videoControl().incCameraCapCount();
			if(number <= 10){
				number++;
				addCaptureBuffer();
				return;
			}
			// Time since the buffer was last handed back to the camera. addCaptureBuffer subtracts
			// it from the next delay to allow for the camera's delivery latency.
			long curSysCaptureTime = System.currentTimeMillis();
			sysCaptureTime = curSysCaptureTime - addBufferTime;
			
			// Frames arriving before the next encode deadline are dropped.
			if (nextEncodeFrameTime != 0 && nextEncodeFrameTime > curSysCaptureTime) {
				addCaptureBuffer();
				return;
			}
			
			// Until a frame with any luma byte other than 0 or any chroma byte other than 0x80
			// arrives, frames are treated as black start-up output and skipped.
			if (!firstNonblackImageArrived) {
				boolean black = true;
				for (int i=0; i<mCaptureHeight*mCaptureWidth; ++i) {
					if (data[i] != 0) {
						black = false;
						break;
					}
				}
				if (black) {
					for (int i=mCaptureHeight*mCaptureWidth; i<data.length; ++i) {
						if (data[i] != (byte)0x80) {
							black = false;
							break;
						}
					}
				}
				if (black) {
					addCaptureBuffer();
					return;
				}
				
				firstNonblackImageArrived = true;
			}

			// These models already deliver planar chroma in the other order, so the two quarter
			// planes are exchanged. For 320x240 this moves 19200 bytes at offsets 76800 and 96000.
			if (isYuv420p) {
				int uPosition = mCaptureHeight*mCaptureWidth;
				int vPosition = mCaptureHeight*mCaptureWidth*5/4;
				
				System.arraycopy(data, uPosition, convertBuffer, 0, mCaptureHeight*mCaptureWidth/4);
				System.arraycopy(data, vPosition, data, uPosition, mCaptureHeight*mCaptureWidth/4);
				System.arraycopy(convertBuffer, 0, data, vPosition, mCaptureHeight*mCaptureWidth/4);
				
			} else if(!yv12Supported){
				// NV21 deinterleave. Odd bytes of the chroma region (U) go to convertBuffer. Even
				// bytes (V) are compacted forward in place, which works because the write index
				// never passes the read index. U is then appended, giving Y, V, U. At 320x240 the
				// 38400 interleaved bytes become two 19200-byte planes.
				int uvPosition = mCaptureHeight*mCaptureWidth;
				int uPosition = 0;
				int i;
				for(i=1;i<mCaptureHeight*mCaptureWidth/2;i+=2){
					convertBuffer[uPosition++] = data[uvPosition+i];
				}
				int vPosition = 0;
				
				for(i=0;i<mCaptureHeight*mCaptureWidth/2;i+=2){
					data[uvPosition+vPosition] = data[uvPosition+i];
					vPosition++;
				}

				System.arraycopy(convertBuffer, 0, data, uvPosition+vPosition, mCaptureHeight*mCaptureWidth/4);
			}
			
			// Orientation from openCamerma: portrait with upsideDown uses rotate90Degree, portrait
			// alone uses rotate270Degree, and landscape upsideDown mirrors rows. After a rotation,
			// data refers to transformedData.
			if (portrait) {
                if(upsideDown){
                    data = rotate90Degree(data);
                } else {
				    data = rotate270Degree(data);
                }
			} else if (upsideDown) {
				data = upsideDown(data);
			}
			
			// Fills the slot the renderer is not reading: after each publish, the fill index is
			// the other of the two slots. The first quarter plane is V and the second is U.
			// Without GL ES 2 the frame is converted to RGB instead.
			if (OpenGLES2Supported) {
				System.arraycopy(data, 0, previewYData[previewFillPosition], 0, mCaptureHeight*mCaptureWidth);
				System.arraycopy(data, mCaptureHeight*mCaptureWidth, previewVData[previewFillPosition], 0, mCaptureHeight*mCaptureWidth/4);
				System.arraycopy(data, mCaptureHeight*mCaptureWidth+mCaptureHeight*mCaptureWidth/4, previewUData[previewFillPosition], 0, mCaptureHeight*mCaptureWidth/4);
			} else {
				decodeYV12(previewRgbData[previewFillPosition], data, mCaptureWidth, mCaptureHeight);
			}
			// Only the index swap is locked. The renderer then draws the slot just filled while
			// the next frame fills the other one.
			previewDataLock.lock();
			previewRenderPosition = previewFillPosition;
			previewFillPosition = (previewFillPosition + 1) % PREVIEW_BUFFER_SIZE;
			previewDataLock.unlock();
			// The views render only on request, so each published frame must trigger a redraw of
			// the preview view.
			if (isPreviewInFront) {
				mFrontView.requestRender();
			} else {
				mBackView.requestRender();
			}
			// Done after the preview copies, so only the encoder sees the exchanged plane order.
			if (swapUVPlane) {
				System.arraycopy(data, mCaptureHeight*mCaptureWidth, convertBuffer, 0, mCaptureHeight*mCaptureWidth/4);
				System.arraycopy(data, mCaptureHeight*mCaptureWidth+mCaptureHeight*mCaptureWidth/4, data, mCaptureHeight*mCaptureWidth, mCaptureHeight*mCaptureWidth/4);
				System.arraycopy(convertBuffer, 0, data, mCaptureHeight*mCaptureWidth+mCaptureHeight*mCaptureWidth/4, mCaptureHeight*mCaptureWidth/4);
			}
			
			if (!mIsVideoMuted) {
                // Front-camera frames are flipped top to bottom for the encoder only; the preview
                // copies were already taken.
                if(mFrontCamera){
                    data = convertMirroredImage(data);
                }
				Env.videoEncoder().encode(data);
			}
			
			// Frames are paced 66 ms apart. The first deadline is set from the current time, and
			// later ones advance from the previous deadline so a late frame does not shift the
			// schedule. Example: with deadline 1000 and a frame at 1030, the frame is encoded and
			// the next deadline is 1066; a frame at 1040 would be dropped.
			long next = 66;
			curSysCaptureTime = System.currentTimeMillis();
			if( nextEncodeFrameTime == 0 ){
			    nextEncodeFrameTime = curSysCaptureTime + next;
			}
			else{
			    nextEncodeFrameTime += next;
			}
			addCaptureBuffer();

		}
	}

	/**
	 * Lifecycle of the dummy preview surface. Destroying it releases the camera. Creating it marks
	 * the surface ready and opens the camera if capture is resumed and no camera is open.
	 * resumeCapture checks the same flag, so the camera opens whichever of the two happens last.
	 */
	class PreviewCallBack implements Callback {

		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.i("yy-video", "local surface destroyed");
			mCameraCtrl.safeReleaseCamera();
		}

		public void surfaceCreated(SurfaceHolder holder) {
			Log.i("yy-video", "local surface created: mIsCapturePaused=" + mIsCapturePaused);
			mIsPreviewCBInited = true;
			if (!mIsCapturePaused && mCamera == null) {
				mCameraCtrl.openCamerma();
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.i("yy-video", "local surface changed");
		}

	}

	/**
	 * Thrown by openCamerma when preview start fails after the camera was opened. Callers respond
	 * by retrying with camera index 0.
	 */
	static class InvalidCameraIndexException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	private static class DummyFocusCallback implements Camera.AutoFocusCallback {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			Log.d("yy-video", "[call_control]auto focus done:" + success);
		}
	}

	/**
	 * Triggers autofocus every 10 seconds on mHandler while enabled. The task reposts itself after
	 * each run. stop clears the flag and removes any pending post, so no further focus call
	 * happens. Without a handler (before bind or after unbind) nothing is scheduled.
	 */
	private class AutoFocusTask implements Runnable {

		private static final int AUTO_FOCUS_INTERV = 10000;

		private boolean mEnabled = false;
		private DummyFocusCallback mDummyCallback = new DummyFocusCallback();


		@Override
		public void run() {
			if (mEnabled) {
				YYVideo.this.autoFocus(mDummyCallback);
				postNext();
			}
		}

		private void postNext() {
			if (mHandler != null) {
				mHandler.postDelayed(this, AUTO_FOCUS_INTERV);
			}
		}

		public void start() {
			mEnabled = true;
			postNext();
		}

		public void stop() {
			mEnabled = false;
			if (mHandler != null) {
				mHandler.removeCallbacks(this);
			}
		}
	}

	/**
	 * Opens and configures the camera. It chooses capture and encode sizes, pixel format and
	 * orientation flags, resizes the preview buffers, and installs the buffered preview callback.
	 */
	@SuppressLint("NewApi")
	private class CameraCtrl {

		/**
		 * Uses the current index and the preferred encode size. Only preview-start failures throw,
		 * and only those trigger one retry with index 0 (skipped when the index is already 0).
		 * Open and parameter failures return false without retry.
		 */
		public boolean openCamerma() {
			boolean ret = false;
			try {
				ret = openCamerma(mCameraIndex, mPreferEncodeWidth, mPreferEncodeHeight);
			} catch (InvalidCameraIndexException e) {
				if (mCameraIndex != 0) {
					mCameraIndex = 0;
					try {
						ret = openCamerma(mCameraIndex, mPreferEncodeWidth, mPreferEncodeHeight);
					} catch (InvalidCameraIndexException e1) {
						// ignore
					}
				}
			}
    
			return ret;
		}
        
		/**
		 * Runs entirely under cameraLock. It returns false when the open or parameter setup fails,
		 * throws InvalidCameraIndexException when starting the preview fails, and returns true
		 * after recording cameraIndex.
		 */
		public boolean openCamerma(int cameraIndex, int width, int height) throws InvalidCameraIndexException {
			cameraLock.lock();
			try {
				try {
					// Camera.open(int) is used only on API levels above 8 and when
					// setOpenCameraWithCameraId has not disabled it. Otherwise the default camera
					// is opened.
					if (mSupportMutipleCamera && openCameraWithCameraId) {
						mCamera = Camera.open(cameraIndex);
					} else {
						Log.i("yy-video", "Camera.open() with apilevel<9");
						mCamera = Camera.open();
					}
				} catch (Exception e) {
					Log.e("yy-video", "error when open camera "+cameraIndex, e);
					if (mVideoStatusListener != null) {
						mVideoStatusListener.onVideoStatusChange(OP_CAMERRA_OPEN_ERROR);
					}
					mCamera = null;
					return false;
				}
                
				// Sensor orientation maps to flags: 0 gives portrait, 90 gives landscape, 180
				// gives portrait and upsideDown, 270 gives landscape and upsideDown. Other values
				// keep the previous flags. Without per-camera info the flags are cleared.
				if (mSupportMutipleCamera) {
					CameraInfo cameraInfo = new CameraInfo();
					Camera.getCameraInfo(cameraIndex, cameraInfo);
					mFrontCamera = (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT);
					Log.e("yy-video", "camera "+cameraIndex+" orientation "+cameraInfo.orientation+", facing "+mFrontCamera); 
					if (cameraInfo.orientation == 0) {
						portrait = true;
						upsideDown = false;
					} else if (cameraInfo.orientation == 90) {
						portrait = false;
						upsideDown = false;
					} else if (cameraInfo.orientation == 180) {
						portrait = true;
						upsideDown = true;
					} else if (cameraInfo.orientation == 270) {
						portrait = false;
						upsideDown = true;
					}
				} else {
					portrait = false;
					upsideDown = false;
				}

				try {
					Parameters params = mCamera.getParameters();
					List<Size> previewSizes = params.getSupportedPreviewSizes();
					// As a side effect, this also sets mEncodeWidth and mEncodeHeight.
					Size optimalSize = getOptimalPreviewSize(previewSizes, width, height,320,240);
					Log.i("yy-video", "applyEncodeSize size:"+optimalSize.width+"*"+optimalSize.height +
							"prefersize:"+width+"*"+height+"encodesize:"+mEncodeWidth+"*"+mEncodeHeight);
					
					// A size change reallocates the preview arrays under previewDataLock so the
					// renderer never indexes arrays of the old size. Slot 0 chroma is set to 128
					// (neutral) so a draw before the first frame shows grey. Fill slot 1 and
					// render slot 0 ensure the first frame is written away from the slot being
					// drawn.
					if (mCaptureWidth != optimalSize.width || mCaptureHeight != optimalSize.height) {
						previewDataLock.lock();
						mCaptureWidth = optimalSize.width;
						mCaptureHeight = optimalSize.height;
						if (OpenGLES2Supported) {
							previewYData = new byte[2][mCaptureHeight*mCaptureWidth];
							previewUData = new byte[2][mCaptureHeight*mCaptureWidth/4];
							previewVData = new byte[2][mCaptureHeight*mCaptureWidth/4];
							Arrays.fill(previewUData[0], (byte)128);
							Arrays.fill(previewVData[0], (byte)128);
							if (isPreviewInFront) {
								frontGles20Render.updateDisplay();
							} else {
								backGles20Render.updateDisplay();
							}
						} else {
							previewRgbData = new byte[2][mCaptureHeight*mCaptureWidth*3];
							if (isPreviewInFront) {
								frontGles10Render.updateDisplay();
							} else {
								backGles10Render.updateDisplay();
							}
						}
						previewFillPosition = 1;
						previewRenderPosition = 0;
						previewDataLock.unlock();
					}
					
					// 1.5 bytes per pixel for 4:2:0 data: 320x240 gives 115200.
					mCaptureSize = mCaptureHeight*mCaptureWidth * 3 / 2;
					
					params.setPreviewSize(mCaptureWidth,mCaptureHeight);
                        
					Log.e("yy-video","build fingerprint:"+Build.FINGERPRINT);
					// YV12 is used only when requested, advertised, not disabled for the model or
					// by configuration, and when the width is a multiple of 32. At that width both
					// luma and chroma rows are whole multiples of 16 bytes, so the planes carry no
					// row padding and match the packed offsets used in onPreviewFrame.
					if (previewFormat == IMAGE_FORMAT_YV12 && params.getSupportedPreviewFormats().contains(formatMappings[1]) &&
							!Yv12UnsupportedModels.contains(Build.MODEL) && mCaptureWidth % 32 == 0 && !SdkEnvironment.CONFIG.videoUseNV21) {
						params.setPreviewFormat(formatMappings[1]);
						Log.e("yy-video","preview format: yv12");
						yv12Supported = true;
						// In YV12 mode the scratch buffer is needed only for the U/V exchange.
						if (swapUVPlane) {
							convertBuffer = new byte[mCaptureHeight*mCaptureWidth/4];
						} else {
							convertBuffer = null;
						}
					}
                    else
                    {
						Log.e("yy-video", "### set image format=NV21 !!!");
                        params.setPreviewFormat(formatMappings[0]);
                        Log.e("yy-video","preview format: nv21");
                        previewFormat = IMAGE_FORMAT_NV21;
                        yv12Supported = false;
                        convertBuffer = new byte[mCaptureHeight*mCaptureWidth/4];
                        isYuv420p = Yuv420pModels.contains(Build.MODEL);
                    }

					// check if focus mode is set by APP correctly
					List<String> supportedFoucsModes = params.getSupportedFocusModes();
					if (supportedFoucsModes != null && supportedFoucsModes.contains(focusMode)) {
						params.setFocusMode(focusMode);
					}

					// The frame rate is applied in a second setParameters call inside its own
					// catch. A device that rejects 15 fps then keeps the size, format and focus
					// already applied.
					mCamera.setParameters(params);
					params = mCamera.getParameters();
					params.setPreviewFrameRate(15);
					try{
						mCamera.setParameters(params);
					}
					catch(RuntimeException ex)
					{
						Log.e("yy-video","error set preview rate");
						ex.printStackTrace();
					}
					if (mVideoStatusListener != null) {
						mVideoStatusListener.onVideoStatusChange(OP_CAMERRA_RESOLUTION_SET);
					}
					Log.i("yy-video","set camera parameters successfully");
				} catch (RuntimeException e) {
					Log.e("yy-video", "invalid camera parameters to set" , e);
					mCamera.release();
					mCamera = null;
					return false;
				}


				try {
					// The rotation target is needed only when frames are rotated or mirrored, and
					// it is reused while its length still equals the capture size.
					if ((upsideDown || portrait) && (transformedData == null || transformedData.length != mCaptureSize)) {
						transformedData = new byte[mCaptureSize];
					}
					// The preview needs a display surface before startPreview, even though frames
					// are drawn through the GL views.
					mCamera.setPreviewDisplay(mDummyPreview.getHolder());
					MyPreviewCallBack myPreviewCB = new MyPreviewCallBack();
					// The encoder is opened once per capture session. Later opens, such as camera
					// switches, only resize it. stopVideo and pauseCapture clear the flag.
					if(!VideoEncoderInited) {
						myPreviewCB.initEncoder();
						VideoEncoderInited = true;
					} else {
						myPreviewCB.resetEncoderSize();
					}
					// With buffered callbacks a single captureData buffer is used, so the camera
					// can deliver only one frame at a time. Delaying its return in
					// addCaptureBuffer throttles the camera to the encode pace.
					if (Build.VERSION.SDK_INT >= 8 && mCaptureSize > 0) {
						captureBufEnabled = true;
						if (captureData == null || captureData.length != mCaptureSize) {
							captureData = new byte[mCaptureSize];
						}
						addCaptureBuffer();
						mCamera.setPreviewCallbackWithBuffer(myPreviewCB);
					} else {
						captureBufEnabled = false;
						mCamera.setPreviewCallback(myPreviewCB);
					}
					mCamera.startPreview();
					Log.i("yy-video","start camera preview successfully");
				} catch (Exception e) {
					Log.e("yy-video", "camera start preview failed" , e);
					mCamera.release();
					mCamera = null;
					if (mVideoStatusListener != null) {
						mVideoStatusListener.onVideoStatusChange(OP_INVALID_CAMERA_INDEX);
					}
					throw new InvalidCameraIndexException();
				}

				mCameraIndex = cameraIndex;
				return true;

			} finally {
				cameraLock.unlock();
			}
		}

		/**
		 * Clears the preview callback before stopping, so no frame is delivered for a released
		 * camera. It does nothing when no camera is open.
		 */
		public void safeReleaseCamera() {
			cameraLock.lock();
			try {
				if (mCamera != null) {
					mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
					mCamera.release();
					mCamera = null;
				}
			} finally {
				cameraLock.unlock();
			}
		}
        
		/**
		 * Sorts sizes by ascending area. In portrait it swaps each Size's width and height, so
		 * comparisons happen in display orientation; the returned size is swapped back at the end.
		 * Mode 1 picks the smallest size covering a 16-aligned target derived from w/h. Mode 2
		 * picks the largest size within the capture limit and derives the encode size from the
		 * preferred encode size. Returns null for an empty list.
		 */
		public Size getOptimalPreviewSize(List<Size> sizes, int w, int h,int minimalWidth,int minimalHeight) {
			Size optimalSize = null;
			if (sizes == null || sizes.size() == 0) {
				return optimalSize;
			}
			Size[] previewSizes = sizes.toArray(new Size[0]);
			Arrays.sort(previewSizes, new Comparator<Size>() {
				public int compare(Size lhs, Size rhs) {
					return lhs.width * lhs.height - rhs.width * rhs.height;
				}
			});
			if(portrait) {
				for(int i=0;i< previewSizes.length;i++){
					int t = previewSizes[i].width;
					previewSizes[i].width = previewSizes[i].height;
					previewSizes[i].height = t;
				}
			}
			
			int targetwidth = 320;
			int targetheight = 240;
			if (mSelectionMode == PREVIEW_ENCODE_RESOLUTION_SELECTION_MODE1) {
				// The ratio is computed against 4:3 (1.333). Wider requests keep a height of 240
				// and widen; others keep a width of 320 and grow in height. For example, 640x360
				// gives a target width of 240*640/360 = 426.
				double ratio = (double)w/(double)h;
				if( ratio > 1.333){
					targetwidth = 240 * w / h ;
					
				}
				else{
					targetheight = 320 * h / w ;
				}
				
				// (x-1) & ~15, plus 16, rounds up to a multiple of 16 and leaves exact multiples
				// unchanged: 426 becomes 432 and 240 stays 240. The first size covering 432x240 is
				// then chosen.
				targetwidth = (targetwidth - 1) & ~(16 - 1);
				targetwidth += 16;
				
				targetheight = (targetheight - 1) & ~(16 - 1);
				targetheight += 16;
				
				
				Log.i("yy-video","target encode with="+targetwidth+", encode height="+targetheight);
				
				for( int i = 0 ; i < previewSizes.length ; i++ ){
					if( previewSizes[i].width >= targetwidth && previewSizes[i].height >= targetheight){
						optimalSize = previewSizes[i];
						break;
					}
				}
				
				//	如果还是null   就用320X240
				if(optimalSize == null ){
					// Second attempt with the roles swapped: width stays 320 and height follows
					// the ratio. For 640x360, 320*360/640 = 180 rounds up to 192, so any size
					// covering 320x192 qualifies.
					targetwidth = 320;
					targetheight = 240;
					if( ratio > 1.333){
						targetheight = 320 * h / w ;
					}
					else{
						targetwidth = 240 * w / h ;
					}
					
					targetwidth = (targetwidth - 1) & ~(16 - 1);
					targetwidth += 16;
					
					targetheight = (targetheight - 1) & ~(16 - 1);
					targetheight += 16;
					
					Log.i("yy-video", "second time target encode with="+targetwidth+"encode height="+targetheight);
					for( int i = 0 ; i < previewSizes.length ; i++ ){
						if( previewSizes[i].width >= targetwidth && previewSizes[i].height >= targetheight){
							optimalSize = previewSizes[i];
							break;
						}
					}	
				}
			} else {
				int i;
				// Walks up by area and stops at the first size exceeding either limit. The last
				// size that fit is kept, and the smallest size is used if even that one exceeds
				// the limit.
				for (i=0; i<previewSizes.length; ++i) {
					if (previewSizes[i].width > mMaxCaptureWidthLimit || previewSizes[i].height > mMaxCaptureHeightLimit) {
						break;
					}
					optimalSize = previewSizes[i];
				}
				if (optimalSize == null) {
					if (i == previewSizes.length) {
						--i;
					}
					optimalSize = previewSizes[i];
				}

				// Scales the preferred encode size by the smaller of the two ratios, so it fits
				// inside the chosen size. It then rounds up to a multiple of 16 and clamps to the
				// chosen size. For example, 352x288 with a preference of 320x240 gives ratio 1.1,
				// then 352x264, then 352x272.
				double widthRatio = (double)optimalSize.width/mPreferEncodeWidth;
				double heightRatio = (double)optimalSize.height/mPreferEncodeHeight;

				double ratio = widthRatio > heightRatio ? heightRatio : widthRatio;
				targetwidth = (int)(mPreferEncodeWidth * ratio);
				targetheight = (int)(mPreferEncodeHeight * ratio);
				
				targetwidth = (targetwidth - 1) & ~(16 - 1);
				targetwidth += 16;
				
				targetheight = (targetheight - 1) & ~(16 - 1);
				targetheight += 16;

				if (targetwidth > optimalSize.width) {
					targetwidth = optimalSize.width;
				}
				if (targetheight > optimalSize.height) {
					targetheight = optimalSize.height;
				}
			}
			mEncodeWidth = targetwidth;
			mEncodeHeight = targetheight;
			if(portrait) {
				int t = optimalSize.width;
				optimalSize.width = optimalSize.height;
				optimalSize.height = t;
			}
			Log.e("yy-video","preview size:"+optimalSize.width+"*"+optimalSize.height);
			return optimalSize;
		}
	}

	/**
	 * captureData is the single buffer cycled through the camera. mCaptureSize is its expected
	 * length. transformedData receives rotated frames.
	 */
	boolean captureBufEnabled;
	byte[] captureData;
	int mCaptureSize;
	byte[] transformedData;
	
	public void setOpenCameraWithCameraId(boolean openCameraWithCameraId) {
	    this.openCameraWithCameraId = openCameraWithCameraId;
	}
	
	public void setPreferEncodeResolution(int w, int h) {
		mPreferEncodeWidth = w;
		mPreferEncodeHeight = h;
	}
	
	public void setCaptureMaxResolution(int w, int h) {
		mMaxCaptureWidthLimit = w;
		mMaxCaptureHeightLimit = h;
	}
	
	/**
	 * nextEncodeFrameTime is the encode deadline in epoch milliseconds, where 0 means not yet set.
	 * addBufferTime is when the buffer was last given to the camera. sysCaptureTime is the delay
	 * from that moment to the last frame.
	 */
	private long nextEncodeFrameTime = 0;
	private long addBufferTime = 0;
    private long sysCaptureTime=0;

	// Returns the capture buffer to the camera, delayed until the next frame is due for encoding.
	@SuppressLint("NewApi")
	void addCaptureBuffer() {
		// Delay = deadline - now - last delivery latency. Above 10 ms the return is posted on
		// mHandler; otherwise, or before any deadline exists, the buffer is returned at once.
		// Example: deadline 1066, now 1010 and latency 30 give a 26 ms post.
		if (captureBufEnabled) {
			long curSysCaptureTime = System.currentTimeMillis();
			if (nextEncodeFrameTime != 0 && 
					nextEncodeFrameTime-curSysCaptureTime-sysCaptureTime > 10) {
				if (mHandler != null) {
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// The camera may have been released or replaced during the delay, so
							// the buffer is added only to a camera still open at run time.
							cameraLock.lock();
							try {
								if (mCamera != null) {
									mCamera.addCallbackBuffer(captureData);
									addBufferTime = System.currentTimeMillis();
								}
							} finally {
								cameraLock.unlock();
							}
						}
					}, nextEncodeFrameTime-curSysCaptureTime-sysCaptureTime);
				}
			}else{
				cameraLock.lock();
				try {
					if (mCamera != null) {
						mCamera.addCallbackBuffer(captureData);
						addBufferTime = curSysCaptureTime;
					}
				} finally {
					cameraLock.unlock();
				}
			}
		}
	}

	public void setVideoStatusListener(OnVideoStatusListener listener) {
		mVideoStatusListener = listener;
	}

	/**
	 * Returns false when no Context is set or the package manager is unavailable.
	 */
	private boolean checkCameraHardware() {
		boolean hasCamera = false;
		if (mContext != null) {
			PackageManager packetMgr = mContext.getPackageManager();
			if (packetMgr != null && packetMgr.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				hasCamera = true;
			}
		}
		return hasCamera;
	}

	private boolean mFrontCamera = false;

	/**
	 * On connect, registers with the service by sending 'what' 1, with arg1 set to this connection
	 * object's hash code and replyTo set to mMessenger. Replies then arrive on EventHandler. Only
	 * after that is the client marked bound and the listener told. On disconnect, messages are
	 * dropped until a reconnect.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override 
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("yy-video", "YYVideo connected with serivce");
			mService = new Messenger(service);
			Message msg = Message.obtain(null, 1, hashCode(), 0);
			msg.replyTo = mMessenger;
			Bundle data = new Bundle();
			msg.setData(data);
			sendMsgToService(msg);
			mIsBound = true;
			serviceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i("yy-video", "YYVideo disconnect with service");
			mService = null;
			mIsBound = false;
		}

	};

	/**
	 * Two-slot buffers per stream. The render index names the slot last completed and the fill
	 * index names the slot to write next. Each lock guards reallocation and the index swap against
	 * the GL thread.
	 */
	byte[][] previewYData;
	byte[][] previewUData;
	byte[][] previewVData;
	static final int PREVIEW_BUFFER_SIZE = 2;
	ReentrantLock previewDataLock = new ReentrantLock();
	volatile int previewFillPosition;
	volatile int previewRenderPosition;

	byte[][] previewRgbData;

	byte[][] remoteYData;
	byte[][] remoteUData;
	byte[][] remoteVData;
	static final int REMOTE_BUFFER_SIZE = 2;
	ReentrantLock remoteDataLock = new ReentrantLock();
	volatile int remoteFillPosition;
	volatile int remoteRenderPosition;

	byte[][] remoteRgbData;

	FloatBuffer squareVerticesBuffer;
	FloatBuffer textureVerticesBuffer;
	private boolean mIsPreviewCBInited;

	private int mReadCodeRate = 0;
	private int mWriteCodeRate = 0;
	private int mBytesSend = 0;
	private int mBytesRecv = 0;
	private int mLossRate = 0;


	/**
	 * The native library load failure is only logged, so construction always completes.
	 * m_localPath is sent to the service in startVideo. appPath is static, so the last constructed
	 * instance sets it. Multiple-camera support assumes API levels above 8.
	 */
	public YYVideo(Context context) {
		super();
		try {
			CPUFeatures.init();
			YYVideo.initModule();
		} catch (UnsatisfiedLinkError ex) {
			Log.e("yy-media", "### load library failed in YYVideo()!!!", ex);
		}
		mContext = context;
		m_localPath = context.getApplicationInfo().dataDir + "/videosdk";
        appPath = context.getFilesDir().getParentFile().toString();
		mSupportMutipleCamera = Build.VERSION.SDK_INT <= 8 ? false : true;

		squareVerticesBuffer = makeFloatBuffer(squareVertices);
		textureVerticesBuffer = makeFloatBuffer(textureVertices);
	}

	private void serviceConnected() {
		if (mServiceBoundListener != null) {
			mServiceBoundListener.onServiceBound(true);
			Log.i("yy-video", "VideoSdk service connected");
		} else {
			Log.i("yy-video", "VideoSdk service connected but no listener to handle it");
		}
	}

	/**
	 * Runs on the handler thread created in bind(). It receives replies from the service through
	 * mMessenger and also runs the autofocus, quality-monitor and delayed buffer tasks, so those
	 * never run concurrently with message handling.
	 */
	private class EventHandler extends Handler {

		public EventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case YYVideo.OP_REFRESH_STATISTICS:
				mReadCodeRate  = data.getInt("readCodeRate");
				mWriteCodeRate = data.getInt("writeCodeRate");
				mBytesSend = data.getInt("bytesSend");
				mBytesRecv = data.getInt("bytesRecv");
				break;
			case YYVideo.OP_REFRESH_LOSS_RATE:
				// The loss fraction becomes a whole percentage by truncation: 0.057 gives 5.
				float loss = data.getFloat("lossRate");
				int p = (int) (loss*100);
				mLossRate = p;
				break;
            case YYVideo.OP_LOCAL_OPEN_AUTO_FLESH:
                mLocalFleshSetting = DISPLAY_AUTO_FLESH_FULL;
                break;
			case YYVideo.OP_REMOTE_OPEN_AUTO_FLESH:
				mRemoteFleshSetting = DISPLAY_AUTO_FLESH_FULL;
				break;
			// Every popData is matched by a finishedReading on each path below. The early break
			// before setSurfaceView does not pop at all.
			case YYVideo.OP_NEW_IMAGE_RECEIVED:
				if (mDummyPreview == null) {
					Log.w("yy-video", "setSurfaceView is not called yet");
					break;
				}

				byte[] imageData = RawVideoMemory.inst().popData();
				int imgWidth = data.getInt("IMAGEWIDTH");
				int imgHeight = data.getInt("IMAGEHEIGHT");

				// A new remote size reallocates the remote buffers under remoteDataLock, so the
				// renderer never draws old-size arrays, and asks the remote view's renderer to
				// recompute its viewport.
				if (imgWidth != mDecodeWidth || imgHeight != mDecodeHeight) {
					remoteDataLock.lock();
					mDecodeWidth = imgWidth;
					mDecodeHeight = imgHeight;
					if (OpenGLES2Supported) {
						remoteYData = new byte[REMOTE_BUFFER_SIZE][mDecodeHeight*mDecodeWidth];
						remoteUData = new byte[REMOTE_BUFFER_SIZE][mDecodeHeight*mDecodeWidth/4];
						remoteVData = new byte[REMOTE_BUFFER_SIZE][mDecodeHeight*mDecodeWidth/4];
						if (isPreviewInFront) {
							backGles20Render.updateDisplay();
						} else {
							frontGles20Render.updateDisplay();
						}
					} else {
						remoteRgbData = new byte[REMOTE_BUFFER_SIZE][mDecodeHeight*mDecodeWidth*3];
						if (isPreviewInFront) {
							backGles10Render.updateDisplay();
						} else {
							frontGles10Render.updateDisplay();
						}
					}
					remoteFillPosition = 0;
					remoteRenderPosition = 0;
					remoteDataLock.unlock();
				}


				// The whole copy holds remoteDataLock. After a resize both indices are 0, so the
				// renderer could otherwise read the slot being filled.
				remoteDataLock.lock();
				if (OpenGLES2Supported) {
					if (remoteYData == null) {
						remoteDataLock.unlock();
						RawVideoMemory.inst().finishedReading();
						break;
					}
					System.arraycopy(imageData, 0, remoteYData[remoteFillPosition], 0, mDecodeHeight*mDecodeWidth);
					// With swapUVPlane the first quarter plane after luma is stored as U;
					// otherwise it is stored as V.
					if (swapUVPlane) {
						System.arraycopy(imageData, mDecodeHeight*mDecodeWidth, remoteUData[remoteFillPosition], 0, mDecodeHeight*mDecodeWidth/4);
						System.arraycopy(imageData, mDecodeHeight*mDecodeWidth+mDecodeHeight*mDecodeWidth/4, remoteVData[remoteFillPosition], 0, mDecodeHeight*mDecodeWidth/4);
					} else {
						System.arraycopy(imageData, mDecodeHeight*mDecodeWidth, remoteVData[remoteFillPosition], 0, mDecodeHeight*mDecodeWidth/4);
						System.arraycopy(imageData, mDecodeHeight*mDecodeWidth+mDecodeHeight*mDecodeWidth/4, remoteUData[remoteFillPosition], 0, mDecodeHeight*mDecodeWidth/4);
					}
				}else {
					if (remoteRgbData == null) {
						remoteDataLock.unlock();
						RawVideoMemory.inst().finishedReading();
						break;
					}
					// The start of the RGB slot serves as scratch to exchange the popped frame's
					// quarter planes. decodeYV12 then overwrites the whole slot.
					if(swapUVPlane){
						System.arraycopy(imageData, mDecodeHeight*mDecodeWidth, remoteRgbData[remoteFillPosition], 0, mDecodeHeight*mDecodeWidth/4);
						System.arraycopy(imageData, mDecodeHeight*mDecodeWidth+mDecodeHeight*mDecodeWidth/4, imageData, mDecodeHeight*mDecodeWidth, mDecodeHeight*mDecodeWidth/4);
						System.arraycopy(remoteRgbData[remoteFillPosition], 0, imageData, mDecodeHeight*mDecodeWidth+mDecodeHeight*mDecodeWidth/4, mDecodeHeight*mDecodeWidth/4);
					}
					decodeYV12(remoteRgbData[remoteFillPosition], imageData, mDecodeWidth, mDecodeHeight);
				}
				RawVideoMemory.inst().finishedReading();

				remoteRenderPosition = remoteFillPosition;
				remoteFillPosition = (remoteFillPosition + 1) % REMOTE_BUFFER_SIZE;
				remoteDataLock.unlock();
				
				// The first remote frame after startVideo or clearPlayingFlag reports
				// OP_FIRST_IFRAME_ARRIVE and starts quality monitoring.
				if (!mVideoPlaying) {
					mVideoPlaying = true;
					if (mVideoStatusListener != null) {
						mVideoStatusListener.onVideoStatusChange(OP_FIRST_IFRAME_ARRIVE);
					}
                    mLowQualityMonitor.startMonitor();
				}
				GLSurfaceView view;
				if (isPreviewInFront) {
					view = mBackView;
				} else {
					view = mFrontView;
				}
				if (view != null) {
					view.requestRender();
				}
				Env.videoControl().incPlayCount();
				break;
			default:
				// A disconnect stops monitoring and is still forwarded to the listener.
				if (msg.what == YYVideo.OP_NETWORK_DISCONNECTED) {
					mLowQualityMonitor.stopMonitor();
				}
				if (mVideoStatusListener != null) {
					mVideoStatusListener.onVideoStatusChange(msg.what);
				}
			}
		}
	}
	private boolean mVideoPlaying;

	/**
	 * Sends the current capture size. Before the first camera open this is still the 320x240
	 * default. The message is dropped if the service is not connected yet.
	 */
	public void startVideo() {
		mVideoPlaying = false;
		mPreviewStartedFirstTime = true;
		running = true;
		Message msg = Message.obtain(null, OP_START_VIDEO, 0, 0);
		Bundle data = new Bundle();
		data.putString("path", m_localPath);
		data.putInt("decode", mDecodeType);
		data.putInt("minRate", mMinCodeRate);
		data.putInt("curRate", mInitCodeRate);
		data.putInt("maxRate", mMaxCodeRate);
		data.putInt("width", mCaptureWidth);
		data.putInt("height", mCaptureHeight);
		msg.setData(data);
		sendMsgToService(msg);
		Log.i("yy-video", "VideoSdk start service");
	}

	/**
	 * Removing the surface callback first keeps surfaceCreated from reopening the camera. The
	 * preview arrays are nulled under previewDataLock, so the GL thread's null check makes its
	 * draws return early.
	 */
	public void stopVideo() {
		Log.i("yy-video", "VideoSdk stop service");

		running = false;
		if (mDummyPreview != null) {
			mDummyPreview.getHolder().removeCallback(mPreviewCallBack);
		}

		Env.videoEncoder().close();
		VideoEncoderInited = false;
		mCameraCtrl.safeReleaseCamera();
		convertBuffer = null;
		captureData = null;
		transformedData = null;
		previewDataLock.lock();
		if (OpenGLES2Supported) {
			previewYData = null;
			previewUData = null;
			previewVData = null;
		} else {
			previewRgbData = null;
		}
		previewDataLock.unlock();
		
		mLowQualityMonitor.stopMonitor();

		Message msg = Message.obtain(null, OP_STOP_VIDEO, 0, 0);
		Bundle data = new Bundle();
		msg.setData(data);
		sendMsgToService(msg);
	}

	public void stopStat() {
		Message msg = Message.obtain(null, OP_STOP_VIDEO_STAT, 0, 0);
		Bundle data = new Bundle();
		msg.setData(data);
		sendMsgToService(msg);
	}

	public void prepare(int uid, int sid, int localMid, int remoteMid, int timestamp, byte[] cookie) {
		Message msg = Message.obtain(null, OP_PREPARE, 0, 0);
		Bundle data = new Bundle();
		data.putInt("uid", uid);
		data.putInt("sid", sid);
		data.putInt("localMid", localMid);
		data.putInt("remoteMid", remoteMid);
		data.putByteArray("cookie", cookie);
		data.putInt("loginstamp", timestamp);
		msg.setData(data);
		sendMsgToService(msg);
		Log.i("yy-video", "YYVideo prepare");
	}

	/**
	 * Each server entry is stored under the key of its list position ("0", "1", and so on), with
	 * SIZE giving the count.
	 */
	public void networkOP(int oper, List<IPInfo> msiList) {
		Log.i("yy-video", "YYVideo Op:"+oper+" YYVideo msiList:"+msiList.size());
		Message msg = Message.obtain(null, OP_IP, 0, 0);
		Bundle data = new Bundle();
		int i = 0;
		for (IPInfo msi : msiList) {
			data.putSerializable(String.valueOf(i), msi);
			i++;
		}
		data.putInt("OP", oper);
		data.putInt("SIZE", msiList.size());
		msg.setData(data);
		sendMsgToService(msg);
	}

	public void checkConnect() {
		Message msg = Message.obtain(null, OP_CHECK_CONNECT, 0, 0);
		sendMsgToService(msg);
		Log.i("yy-video", "YYVideo checkConnect");
	}

    public void enableCodeRateSwitch(boolean enable) {
        Log.i("yy-video", "YYVideo "+(enable ? "enable" : "disable")+" code rate switch");
		Message msg = Message.obtain(null, OP_SET_CODE_RATE_SWITCH, 0, 0);
		Bundle data = new Bundle();
        data.putBoolean("enable", enable);
		msg.setData(data);
		sendMsgToService(msg);
	}

    public void enableLoopback(boolean enable) {
        Env.setLoopback(enable);
    }

    public void enableP2pVideo(boolean enable) {
        Env.videoClient().enableP2p(enable);
    }

    public void enableCongestionControl(boolean enable) {
        Log.e("yy-tcpsend", "enableCongestionControl enable="+enable);
        Env.sEnableCongestionControl=enable;
    }

    public void setCongestionControlMod(int mode) {
        Log.e("yy-tcpsend", "setCongestionControlMod mode="+mode);
        Env.sCongestionMode=mode;
    }

    public void enableVideoInterleave(boolean enable) {
        Log.e("yy-videoencoder", "resetVideoInterleave enable="+enable);
        Env.sEnableVideoInterleave=enable;
    }

    public void enableNewJitter(boolean enable) {
        Env.sEnableNewJitter=enable;
    }

    public void enableFecVideo(boolean enable) {
        Env.videoClient().enableFec(enable);
    }

    public void enableP2pInServer(boolean enable) {
        Env.videoClient().enableP2pInServer(enable);
    }

    public void setFrameWriter(boolean enable, String infilePath, String outfilePath) {
        Env.videoClient().setFrameWriter(enable, infilePath, outfilePath);
    }

	/**
	 * Must precede any messaging. It creates the handler thread, EventHandler and reply Messenger,
	 * then starts binding. Capture begins paused, so the camera opens only after resumeCapture.
	 */
	public void bind(OnServiceBoundListener listener) {
		if (mContext == null) {
			throw new IllegalStateException("context==null when bind(),plz re-create YYVideo with context");
		}
		Log.i("yy-video", "YYVideo start, thread Id "+ Thread.currentThread().getId());
		mServiceBoundListener = listener;
		mHandlerThread = new HandlerThread("YYVideo Handler Thread");
		mHandlerThread.start();
		mHandler = new EventHandler(mHandlerThread.getLooper());
		mMessenger = new Messenger(mHandler);
		mIsCapturePaused = true;
		doBindService();
	}

	/**
	 * Stops video before unbinding so the stop message can still reach the service. Afterwards
	 * mHandler is null, so scheduled tasks no longer post, and setSurfaceView must be called
	 * again.
	 */
	public void unbind() {
		Log.i("yy-video", "YYVideo release");

		mServiceBoundListener = null;
		stopVideo();

		doUnBindService();

		if (mHandlerThread != null) {
			mHandlerThread.quit();
			mHandlerThread = null;
		}
		mHandler = null;

		mMessenger = null;
		
		mService = null;
		remoteDataLock.lock();
		if (OpenGLES2Supported)
		{
			remoteYData = null;
			remoteUData = null;
			remoteVData = null;
		}
		else
		{
			remoteRgbData = null;
		}
		remoteDataLock.unlock();
		
		mDummyPreview = null;
		mFrontView = null;
		mBackView = null;
	}

	
	public void setLogLevel(int limit) {
		Log.setLogLevel(limit);
	}

    public void setLogHandle(YLogHandle handle) {
        Log.setLogHandle(handle);
    }
	
	public void setIsCaller(boolean isCaller) {
		Env.videoClient().setIsCaller(isCaller);
	}
	
	/**
	 * Also passes the rate to videoControl right away. The field is sent with the next startVideo
	 * and used by the next encoder open.
	 */
	public void setInitCodeRate(int iCodeRate) {
		mInitCodeRate = iCodeRate;
		Env.videoControl().initVideoParams(mInitCodeRate);
	}
	
	public void setInitFrameRate(int iFrameRate) {
		mInitFrameRate = iFrameRate;
	}
	
	public void setCameraIndex(int cameraIndex) {
		mCameraIndex = cameraIndex;
	}

	public void setCodeRateRange(int minCodeRate,int maxCodeRate) {
		mMinCodeRate = minCodeRate;
		mMaxCodeRate = maxCodeRate;
	}
	
	public void setEncodeType(int type) {
		mEncodeType = type;
	}
	
	public void setDecodeType(int type) {
		mDecodeType = type;
	}
	
	public void setRCMethod(int type) {
		mRCMethodType = type;
	}


	public int getRemoteWidth() {
		return mDecodeWidth;
	}

	public int getRemoteHeight() {
		return mDecodeHeight;
	}

	public int getCameraOpenWidth() {
		return mCaptureWidth;
	}

	public int getCameraOpenHeight() {
		return mCaptureHeight;
	}
	
	public int getEncodeWidth() {
		return mEncodeWidth;
	}
	
	public int getEncodeHeight() {
		return mEncodeHeight;
	}

	/**
	 * reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 or more means ES 2.0
	 * or later.
	 */
	private boolean detectOpenGLES20() {
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		return (Build.VERSION.SDK_INT > 7 && info.reqGlEsVersion >= 0x20000);
	}

	/**
	 * Call before capture starts. It chooses GL ES 2 (three YUV textures) or GL ES 1 (CPU RGB
	 * conversion) and allocates the buffers only on the first call, at the current sizes. Both
	 * views render only on request. Removing the surface callback before adding it prevents double
	 * registration on repeated calls.
	 */
	@SuppressLint("NewApi")
	public void setSurfaceView(SurfaceView dummyPreview,GLSurfaceView frontView,GLSurfaceView backView) {

		if (detectOpenGLES20()) {
			Log.e("yy-video", "opengl es version: 2");
			OpenGLES2Supported = true;
			backView.setEGLContextClientVersion(2);
			backGles20Render = new GLES20ImageRender();

			frontView.setEGLContextClientVersion(2);
			frontGles20Render = new GLES20ImageRender();

			if (remoteYData == null) {
				remoteYData = new byte[REMOTE_BUFFER_SIZE][mDecodeHeight*mDecodeWidth];
				remoteUData = new byte[REMOTE_BUFFER_SIZE][mDecodeHeight*mDecodeWidth/4];
				remoteVData = new byte[REMOTE_BUFFER_SIZE][mDecodeHeight*mDecodeWidth/4];
				Arrays.fill(remoteUData[0], (byte)128);
				Arrays.fill(remoteVData[0], (byte)128);
				previewYData = new byte[PREVIEW_BUFFER_SIZE][mCaptureHeight*mCaptureWidth];
				previewUData = new byte[PREVIEW_BUFFER_SIZE][mCaptureHeight*mCaptureWidth/4];
				previewVData = new byte[PREVIEW_BUFFER_SIZE][mCaptureHeight*mCaptureWidth/4];
				Arrays.fill(previewUData[0], (byte)128);
				Arrays.fill(previewVData[0], (byte)128);
				previewFillPosition = 1;
				remoteFillPosition = 1;
				previewRenderPosition = 0;
				remoteRenderPosition = 0;
			}

			frontGles20Render.setDrawPreview(isPreviewInFront);
			frontView.setRenderer(frontGles20Render);
			backGles20Render.setDrawPreview(!isPreviewInFront);
			backView.setRenderer(backGles20Render);
		} else {
			Log.e("yy-video", "opengl es version: 1");
			OpenGLES2Supported = false;
			backGles10Render = new GLES10ImageRender();
			frontGles10Render = new GLES10ImageRender();

			if (remoteRgbData == null) {
				remoteRgbData = new byte[REMOTE_BUFFER_SIZE][mDecodeHeight*mDecodeWidth*3];
				previewRgbData = new byte[PREVIEW_BUFFER_SIZE][mCaptureHeight*mCaptureWidth*3];
				previewFillPosition = 1;
				remoteFillPosition = 1;
				previewRenderPosition = 0;
				remoteRenderPosition = 0;
			}

			frontGles10Render.setDrawPreview(isPreviewInFront);
			frontView.setRenderer(frontGles10Render);
			backGles10Render.setDrawPreview(!isPreviewInFront);
			backView.setRenderer(backGles10Render);
		}
		backView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		frontView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		dummyPreview.getHolder().removeCallback(mPreviewCallBack);
		dummyPreview.getHolder().addCallback(mPreviewCallBack);
		
		// Sets the holder to the push-buffer type used for camera preview surfaces on older
		// platform versions.
		dummyPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mDummyPreview = dummyPreview;
		mFrontView = frontView;
		mBackView = backView;
	}

	/**
	 * One renderer per view. drawPreview selects the local or remote double buffer. Programs and
	 * textures are created in onSurfaceCreated on the view's GL thread. Each frame uploads three
	 * planes and draws the quad. Viewport and border values are recomputed only when flagged or
	 * when the program changes.
	 */
	@TargetApi(8)
	private class GLES20ImageRender implements GLSurfaceView.Renderer {

		private boolean drawPreview;
		private int[] programs;
		private int[] textures;
		private int[] xBorderInputs;
		private int[] yBorderInputs;
		private int[] positions;
		private int[] textureCoordinates;
		private int surfaceWidth;
		private int surfaceHeight;
		private int borderWidth = 0;
		/**
		 * -1 matches no program, so the first frame always binds attributes and sets the viewport.
		 */
		private int lastProgram = -1;
		private boolean needUpdateDisplay = true;
		private float[] mMVPMatrix = new float[16];

		public void setDrawPreview(boolean drawPreview) {
			this.drawPreview = drawPreview;
			needUpdateDisplay = true;
		}

		public void updateDisplay() {
			needUpdateDisplay = true;
		}

		public void setBorderWidth(int borderWidth) {
			this.borderWidth = borderWidth;
			needUpdateDisplay = true;
		}

		public void onSurfaceCreated(GL10 gl10, EGLConfig config) {

			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

			// create vertex shader
			int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);

			programs = new int[PROGRAM_COUNT];

			programs[0] = createProgram(vertexShader, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode));
			programs[1] = createProgram(vertexShader, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCodeAutoFleshHalf));
			programs[2] = createProgram(vertexShader, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCodeAutoFleshFull));

			// The camera looks down -z with up along -x, which turns the quad a quarter turn. The
			// viewport math therefore compares the image height with the surface width.
			Matrix.setLookAtM(mMVPMatrix, 0, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f, 0.0f);

			// The three textures go to units 0, 1 and 2, matching the SamplerY, SamplerU and
			// SamplerV uniforms set below. Unpack alignment 1 is needed because plane rows are
			// tightly packed bytes whose length need not be a multiple of 4.
			textures = new int[3];
			GLES20.glGenTextures(3, textures, 0);
			for (int i=0; i<3; ++i) {
				int tex = textures[i];
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
				GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S , GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T , GLES20.GL_CLAMP_TO_EDGE);
			}

			xBorderInputs = new int[PROGRAM_COUNT];
			yBorderInputs = new int[PROGRAM_COUNT];
			positions = new int[PROGRAM_COUNT];
			textureCoordinates = new int[PROGRAM_COUNT];
			// Uniforms never change, so they are set once per program. Attribute locations are
			// cached per program because each linked program may assign its own.
			for (int i=0; i<programs.length; ++i) {
				int program = programs[i];
				GLES20.glUseProgram(program);
				GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mMVPMatrix, 0);
				GLES20.glUniform1i(GLES20.glGetUniformLocation(program,"SamplerY"),0);
				GLES20.glUniform1i(GLES20.glGetUniformLocation(program,"SamplerU"),1);
				GLES20.glUniform1i(GLES20.glGetUniformLocation(program,"SamplerV"),2);

				xBorderInputs[i] = GLES20.glGetAttribLocation(program, "xBorderInput");
				yBorderInputs[i] = GLES20.glGetAttribLocation(program, "yBorderInput");

				positions[i] = GLES20.glGetAttribLocation(program,"position");
				textureCoordinates[i] = GLES20.glGetAttribLocation(program,"textureCoordinate");
			}
		}

		private int loadShader(int shaderType, String shaderCode) {
			int shader = 0;
			shader = GLES20.glCreateShader(shaderType);
			GLES20.glShaderSource(shader, shaderCode);
			GLES20.glCompileShader(shader);
			return shader;
		}

		private int createProgram(int vertexShader, int fragmentShader) {
			int program = 0;
			program = GLES20.glCreateProgram();
			GLES20.glAttachShader(program, vertexShader);
			GLES20.glAttachShader(program, fragmentShader);
			GLES20.glLinkProgram(program);
			return program;
		}

		private int getProgram(int fleshSetting) {
			int program = 0;
			switch (fleshSetting) {
				case DISPLAY_AUTO_FLESH_NONE:
					program = 0;
					break;
				case DISPLAY_AUTO_FLESH_HALF:
					program = 1;
					break;
				case DISPLAY_AUTO_FLESH_FULL:
					program = 2;
					break;
			}
			return program;
		}

		public void onSurfaceChanged(GL10 gl10, int i, int i1) {
			surfaceWidth = i;
			surfaceHeight = i1;
			needUpdateDisplay = true;
		}


		/**
		 * renderLock keeps switchViews from changing drawPreview mid-frame. The finally block
		 * unlocks the data lock chosen from drawPreview, so drawPreview must not change in
		 * between. The image size is in display orientation, since portrait frames were rotated
		 * before being stored.
		 */
		public void onDrawFrame(GL10 gl10) {
			renderLock.lock();
			try {
				int imageWidth = drawPreview ? (portrait ? mCaptureHeight : mCaptureWidth) : mDecodeWidth;
				int imageHeight = drawPreview ? (portrait ? mCaptureWidth : mCaptureHeight) : mDecodeHeight;

				if (drawPreview) {
					previewDataLock.lock();
					if (previewYData == null) {
						return;
					}
				} else {
					remoteDataLock.lock();
					if (remoteYData == null) {
						return;
					}
				}

				int activeProgram = getProgram(drawPreview ? mLocalFleshSetting : mRemoteFleshSetting);

				// Attribute arrays are rebound only when the active program changes.
				if (lastProgram != activeProgram) {
					GLES20.glUseProgram(programs[activeProgram]);
					GLES20.glEnableVertexAttribArray(positions[activeProgram]);
					GLES20.glVertexAttribPointer(positions[activeProgram] ,2, GLES20.GL_FLOAT, false, 0, squareVerticesBuffer);
					GLES20.glEnableVertexAttribArray(textureCoordinates[activeProgram]);
					GLES20.glVertexAttribPointer(textureCoordinates[activeProgram], 2, GLES20.GL_FLOAT, false, 0, textureVerticesBuffer);
				}

				// Aspect-fill: the viewport covers the surface and overflows in one dimension,
				// centred by a negative offset. Example: a 720x1280 surface with a 320x240 remote
				// image gives factors 0.333 and 0.25. The viewport is then 960x1280 at x = -120,
				// cropping 120 pixels per side. The preview scales the capture size by the factor
				// computed from the encode size.
				if (needUpdateDisplay || lastProgram != activeProgram) {
					needUpdateDisplay = false;
					int width = drawPreview ? mEncodeWidth : mDecodeWidth;
					int height = drawPreview ? mEncodeHeight : mDecodeHeight;
					double widthFactor = (double) height / (double) surfaceWidth;
					double heightFactor = (double) width / (double) surfaceHeight;
					int viewportWidth;
					int viewportHeight;
					if (widthFactor > heightFactor) {
						if (drawPreview) {
							viewportWidth = (int) ((portrait ? mCaptureWidth : mCaptureHeight) / heightFactor);
							viewportHeight = (int) ((portrait ? mCaptureHeight : mCaptureWidth) / heightFactor);
						} else {
							viewportWidth = (int) (height / heightFactor);
							viewportHeight = surfaceHeight;
						}
					} else {
						if (drawPreview) {
							viewportHeight = (int) ((portrait ? mCaptureHeight : mCaptureWidth) / widthFactor);
							viewportWidth = (int) ((portrait ? mCaptureWidth : mCaptureHeight) / widthFactor);
						} else {
							viewportHeight = (int) (width / widthFactor);
							viewportWidth = surfaceWidth;
						}
					}
					// Makes the viewport-minus-surface difference even, so halving it centres
					// exactly. Java's signed remainder turns a difference of -3 into -4 and 3 into
					// 4.
					viewportHeight += (viewportHeight - surfaceHeight) % 2;
					viewportWidth += (viewportWidth - surfaceWidth) % 2;

					// Per-side overflow plus borderWidth, as a fraction of the viewport. In the
					// 960-wide example with border 0, this gives 120/960 = 0.125, so only
					// off-screen fragments turn white; each border pixel adds a visible white
					// pixel. The x fraction uses the viewport height because of the quarter turn.
					float xPercentage = ((viewportHeight - surfaceHeight)/2+borderWidth)/(float)viewportHeight;
					float yPercentage = ((viewportWidth - surfaceWidth)/2+borderWidth)/(float)viewportWidth;

					GLES20.glVertexAttrib1f(xBorderInputs[activeProgram], xPercentage);
					GLES20.glVertexAttrib1f(yBorderInputs[activeProgram], yPercentage);

					GLES20.glViewport((surfaceWidth-viewportWidth)/2, (surfaceHeight-viewportHeight)/2, viewportWidth, viewportHeight);
				}

				lastProgram = activeProgram;

				// Wraps the slot last published. U comes from the second quarter plane and V from
				// the first.
				ByteBuffer y = ByteBuffer.wrap(drawPreview ? previewYData[previewRenderPosition] : remoteYData[remoteRenderPosition]);
				ByteBuffer u = ByteBuffer.wrap(drawPreview ? previewUData[previewRenderPosition] : remoteUData[remoteRenderPosition]);
				ByteBuffer v = ByteBuffer.wrap(drawPreview ? previewVData[previewRenderPosition] : remoteVData[remoteRenderPosition]);

				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, imageWidth, imageHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, y);
				GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, imageWidth/2, imageHeight/2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, u);
				GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, imageWidth/2, imageHeight/2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, v);

				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			} finally {
				if (drawPreview) {
					previewDataLock.unlock();
				} else {
					remoteDataLock.unlock();
				}
				renderLock.unlock();
			}
		}
	}

	/**
	 * GL ES 1 fallback. It uploads the converted RGB slot as one texture and draws the quad turned
	 * by the modelview rotation. When borderWidth is non-zero it draws four white lines. Viewport
	 * and line positions are computed in updateDisplay and applied during draws.
	 */
	private class GLES10ImageRender implements GLSurfaceView.Renderer {
		private boolean drawPreview;
		private int surfaceWidth;
		private int surfaceHeight;
		private int viewportWidth;
		private int viewportHeight;
		private int[] textures;
		private int borderWidth = 0;

		private float[] line1 = new float[]{-1.0f, -1.0f, 1.0f, -1.0f};
		private float[] line2 = new float[]{1.0f, -1.0f, 1.0f, 1.0f};
		private float[] line3 = new float[]{1.0f, 1.0f, -1.0f, 1.0f};
		private float[] line4 = new float[]{-1.0f, 1.0f, -1.0f, -1.0f};

		private FloatBuffer line1Buffer = makeFloatBuffer(line1);
		private FloatBuffer line2Buffer = makeFloatBuffer(line2);
		private FloatBuffer line3Buffer = makeFloatBuffer(line3);
		private FloatBuffer line4Buffer = makeFloatBuffer(line4);

		public void setDrawPreview(boolean drawPreview) {
			this.drawPreview = drawPreview;
			updateDisplay();
		}

		/**
		 * Same aspect-fill viewport as the GL ES 2 renderer. Line offsets here are twice the
		 * per-side overflow over the viewport, because normalized coordinates span 2 units. An
		 * overflow of 240 on 960 gives 0.25, which places a line at -0.75, exactly on the visible
		 * surface edge.
		 */
		public void updateDisplay() {
			int width = drawPreview ? mEncodeWidth : mDecodeWidth;
			int height = drawPreview ? mEncodeHeight : mDecodeHeight;
			double widthFactor = (double) height / (double) surfaceWidth;
			double heightFactor = (double) width / (double) surfaceHeight;
			if (widthFactor > heightFactor) {
				if (drawPreview) {
					viewportWidth = (int) ((portrait ? mCaptureWidth : mCaptureHeight) / heightFactor);
					viewportHeight = (int) ((portrait ? mCaptureHeight : mCaptureWidth) / heightFactor);
				} else {
					viewportWidth = (int) (height / heightFactor);
					viewportHeight = surfaceHeight;
				}
			} else {
				if (drawPreview) {
					viewportHeight = (int) ((portrait ? mCaptureHeight : mCaptureWidth) / widthFactor);
					viewportWidth = (int) ((portrait ? mCaptureWidth : mCaptureHeight) / widthFactor);
				} else {
					viewportHeight = (int) (width / widthFactor);
					viewportWidth = surfaceWidth;
				}
			}
			viewportHeight += (viewportHeight - surfaceHeight) % 2;
			viewportWidth += (viewportWidth - surfaceWidth) % 2;
			float xPercentage = (viewportHeight - surfaceHeight)/(float)viewportHeight;
			float yPercentage = (viewportWidth - surfaceWidth)/(float)viewportWidth;
			line1Buffer = makeFloatBuffer(new float[]{-1.0f+xPercentage, -1.0f+yPercentage, 1.0f-xPercentage, -1.0f+yPercentage});
			line2Buffer = makeFloatBuffer(new float[]{-1.0f+xPercentage, -1.0f+yPercentage, -1.0f+xPercentage, 1.0f-yPercentage});
			line3Buffer = makeFloatBuffer(new float[]{1.0f-xPercentage, -1.0f+yPercentage, 1.0f-xPercentage, 1.0f-yPercentage});
			line4Buffer = makeFloatBuffer(new float[]{-1.0f+xPercentage, 1.0f-yPercentage, 1.0f-xPercentage, 1.0f-yPercentage});
		}

		private void updateViewport(GL10 gl) {
			gl.glViewport((surfaceWidth-viewportWidth)/2, (surfaceHeight-viewportHeight)/2, viewportWidth, viewportHeight);
		}

		public void setBorderWidth(int borderWidth) {
			this.borderWidth = borderWidth;
			updateDisplay();
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig arg1) {
			gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			textures = new int[1];
			gl.glGenTextures(1, textures, 0);

			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S , GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T , GL10.GL_CLAMP_TO_EDGE);

			gl.glMatrixMode(GL10.GL_MODELVIEW);
			// A -90 degree turn about z, so x offsets of the border lines are taken from the
			// viewport height.
			gl.glRotatef(-90.0f, 0.0f, 0.0f, 1.0f);
		}

		public void onSurfaceChanged(GL10 gl, int w, int h) {
			surfaceWidth = w;
			surfaceHeight = h;
			updateDisplay();
		}

		public void onDrawFrame(GL10 gl) {
			renderLock.lock();
			try {
				int w = drawPreview ? (portrait ? mCaptureHeight : mCaptureWidth) : mDecodeWidth;
				int h = drawPreview ? (portrait ? mCaptureWidth : mCaptureHeight) : mDecodeHeight;
				if (drawPreview) {
					previewDataLock.lock();
					if (previewRgbData == null) {
						return;
					}
				} else {
					remoteDataLock.lock();
					if (remoteRgbData == null) {
						return;
					}
				}
				// The viewport is applied every frame because updateDisplay only stores it and may
				// run off the GL thread.
				updateViewport(gl);
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
				gl.glActiveTexture(GL10.GL_TEXTURE0);
				gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, w, h, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, ByteBuffer.wrap(drawPreview ? previewRgbData[previewRenderPosition] : remoteRgbData[remoteRenderPosition]));
				gl.glVertexPointer(2, GL10.GL_FLOAT, 0, squareVerticesBuffer);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureVerticesBuffer);

				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

				// Lines are drawn untextured and then texturing is restored for the next frame's
				// quad.
				if(borderWidth != 0) {
					// Render lines
					gl.glDisable(GL10.GL_TEXTURE_2D);
					gl.glEnable(GL10.GL_BLEND);

					drawLine(gl, line1Buffer);
					drawLine(gl, line2Buffer);
					drawLine(gl, line3Buffer);
					drawLine(gl, line4Buffer);

					gl.glDisable(GL10.GL_BLEND);
					gl.glEnable(GL10.GL_TEXTURE_2D);
				}
			} finally {
				if (drawPreview) {
					previewDataLock.unlock();
				} else {
					remoteDataLock.unlock();
				}
				renderLock.unlock();
			}
		}

		private void drawLine(GL10 gl, FloatBuffer lineBufer) {
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			// The line is centred on the visible edge, so doubling the width leaves about
			// borderWidth pixels inside the surface.
			gl.glLineWidth(borderWidth*2);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, lineBufer);
			gl.glDrawArrays(GL10.GL_LINES, 0, 2);
		}
	}
	
	/**
	 * The view must be one of the two passed to setSurfaceView; any other view throws
	 * IllegalArgumentException.
	 */
	public void setViewBorderWidth(GLSurfaceView view, int borderWidth) {
		if (mBackView.equals(view)) {
			if (OpenGLES2Supported) {
				backGles20Render.setBorderWidth(borderWidth);
			} else {
				backGles10Render.setBorderWidth(borderWidth);
			}
		} else if (mFrontView.equals(view)) {
			if (OpenGLES2Supported) {
				frontGles20Render.setBorderWidth(borderWidth);
			} else {
				frontGles10Render.setBorderWidth(borderWidth);
			}
		} else {
			throw new IllegalArgumentException("The view param is invalid");
		}
	}

	/**
	 * GL pointer calls read native memory, so the buffer is direct and in native byte order. The
	 * position is reset to 0 so GL reads from the first float.
	 */
	private FloatBuffer makeFloatBuffer(float[] arr) {
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length*4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(arr);
		fb.position(0);
		return fb;
	}

	/**
	 * Fills every existing buffer with black (luma 0, chroma 128, RGB 0) and restores fill slot 1
	 * and render slot 0, as setSurfaceView does.
	 */
	private void reset() {
		if (remoteYData != null) {
			for (int i = 0; i < REMOTE_BUFFER_SIZE; i++) {
				Arrays.fill(remoteYData[i], (byte)0);
			}
		}
		if (remoteUData != null) {
			for (int i = 0; i < REMOTE_BUFFER_SIZE; i++) {
				Arrays.fill(remoteUData[i], (byte)128);
			}
		}
		if (remoteVData != null) {
			for (int i = 0; i < REMOTE_BUFFER_SIZE; i++) {
				Arrays.fill(remoteVData[i], (byte)128);
			}
		}
		if (remoteRgbData != null) {
			for (int i = 0; i < REMOTE_BUFFER_SIZE; i++) {
				Arrays.fill(remoteRgbData[i], (byte)0);
			}
		}
		if (previewYData != null) {
			for (int i = 0; i < PREVIEW_BUFFER_SIZE; i++) {
				Arrays.fill(previewYData[i], (byte)0);
			}
		}
		if (previewUData != null) {
			for (int i = 0; i < PREVIEW_BUFFER_SIZE; i++) {
				Arrays.fill(previewUData[i], (byte)128);
			}
		}
		if (previewVData != null) {
			for (int i = 0; i < PREVIEW_BUFFER_SIZE; i++) {
				Arrays.fill(previewVData[i], (byte)128);
			}
		}
		if (previewRgbData != null) {
			for (int i = 0; i < PREVIEW_BUFFER_SIZE; i++) {
				Arrays.fill(previewRgbData[i], (byte)0);
			}
		}
		previewFillPosition = 1;
		remoteFillPosition = 1;
		previewRenderPosition = 0;
		remoteRenderPosition = 0;
	}

	private boolean mIsCapturePaused = true;
	private boolean mPreviewStartedFirstTime;
	/**
	 * Only acts when running. Closing the encoder and clearing VideoEncoderInited makes the next
	 * camera open reopen the encoder instead of only resizing it.
	 */
	public void pauseCapture() {
		if (!mIsCapturePaused) {
			mAutoFocusTask.stop();
			cameraLock.lock();
			try {
				mCameraCtrl.safeReleaseCamera();
			} finally {
				cameraLock.unlock();
			}
			Env.videoEncoder().close();
			VideoEncoderInited = false;
			mIsCapturePaused = true;
		}
	}

	/**
	 * The camera opens here only if the preview surface already exists; otherwise surfaceCreated
	 * opens it, since the paused flag is cleared either way. Ten-second autofocus starts only
	 * after a successful open and when enabled in configuration.
	 */
	public void resumeCapture() {
		if (mIsCapturePaused) {
			mPreviewStartedFirstTime = true;
			if (mIsPreviewCBInited && mCamera == null) {
				cameraLock.lock();
				try {
					if (mCameraCtrl.openCamerma() && SdkEnvironment.CONFIG.videoUse10sFocus) {
						mAutoFocusTask.start();
					}
				} finally {
					cameraLock.unlock();
				}
			}
			mIsCapturePaused = false;
		}
	}

	public boolean isCapturePaused () {
		return mIsCapturePaused;
	}

	public void clearPlayingFlag() {
		mVideoPlaying = false;
	}

	public boolean switchCamera(int index) {
		return switchCamera(index, mPreferEncodeWidth, mPreferEncodeHeight);
	}
	
	/**
	 * Returns true without changes when the index matches, a camera is open and the given size
	 * equals the capture size. Otherwise it releases the camera and reopens with width and height
	 * as the preferred encode size. Preview-start failures fall back to index 0, except when index
	 * 0 itself failed.
	 */
	public boolean switchCamera(int index, int width, int height) {
		cameraLock.lock();
		try {
			if (index != mCameraIndex || mCamera == null || width != mCaptureWidth || height != mCaptureHeight) {
				mCameraCtrl.safeReleaseCamera();
				Log.i("yy-video","switch cam:"+index+" "+width+" "+height);
				try {
					return mCameraCtrl.openCamerma(index, width, height);
				} catch (InvalidCameraIndexException e) {
					if (index == 0) {
						return false;
					} else {
						mCameraIndex = 0;
						try {
							return mCameraCtrl.openCamerma(mCameraIndex, width, height);
						} catch (InvalidCameraIndexException e1) {
							return false;
						}
					}
				}
			} else {
				return true;
			}
		} finally {
			cameraLock.unlock();
		}
	}

	public boolean IsPreviewInFront() {
		return isPreviewInFront;
	}

	/**
	 * The flag always flips. Renderers are reassigned under renderLock only while running;
	 * otherwise setSurfaceView applies the flag when it installs renderers. Both views redraw
	 * because their roles swap.
	 */
	public void switchViews() {
		isPreviewInFront = !isPreviewInFront;
		if (running) {
			renderLock.lock();
			if (OpenGLES2Supported) {
				backGles20Render.setDrawPreview(!isPreviewInFront);
				frontGles20Render.setDrawPreview(isPreviewInFront);
			} else {
				backGles10Render.setDrawPreview(!isPreviewInFront);
				frontGles10Render.setDrawPreview(isPreviewInFront);
			}
			renderLock.unlock();
			mBackView.requestRender();
			mFrontView.requestRender();
		}
	}

	ReentrantLock renderLock = new ReentrantLock();

	public int getCodeRate() {
		return Env.videoEncoder().getCodeRate();
	}

	public int getFrameRate() {
		return Env.videoEncoder().getFrameRate();
	}

	public int getWriteCodeRate() {
		return mWriteCodeRate;
	}

	public int getReadCodeRate() {
		return mReadCodeRate;
	}

	public int getBytesSend() {
		return mBytesSend;
	}

	public int getBytesRecv() {
		return mBytesRecv;
	}

	public long getVideoEncodeBytes() {
		return Env.videoEncoder().getVideoEncodeBytes();
	}

	public int getRtt() {
		return Env.netSender().rttMS();
	}

	/**
	 * Always 0.
	 */
	public int getPlayDelay() {
		return 0;
	}

	public int getLossRate() {
		return mLossRate;
	}

	public int getLossPackageCount() {
		return Env.DUMMY_USER.getPacketLoss();
	}

	public int getIFrameInterval() {
		return Env.videoEncoder().getIFrameIVal();
	}

	public int getCodecType() {
		return mEncodeType;
	}

	public int getCameraCapCount() {
		return Env.videoControl().getCameraCapCount();
	}

	public int getEncodeCount() {
		return Env.videoControl().getEncodeCount();
	}

	public int getBandwidth() {
		return Env.videoControl().getBandwidth();
	}

	public void setLowQualityMonitor(int remoteCodeRate, int percentage, int interval) {
		mLowQualityMonitor.setLowQualityMonitor(remoteCodeRate, percentage, interval);
	}

	public interface OnServiceBoundListener {
		public void onServiceBound(boolean bound);
	}

	public interface OnVideoStatusListener {
		public void onVideoStatusChange(int opcode);
	}

    /********************* For Low quality monitor **********************/
    private class LowQualityMonitor implements Runnable {
        /**
         * Every second on mHandler, compares mReadCodeRate with a threshold. Once the window's
         * sample count is reached, it reports OP_LOW_VIDEO_QUALITY if more than the given
         * percentage were low, otherwise OP_NORMAL_VIDEO_QUALITY. Example: an 8 s window gives 8
         * samples, and 7 low samples is 87%, above 80, so quality is low. mSyncObj keeps settings
         * from changing mid-check.
         */
        private final static int MIN_MONITOR_INTERVAL = 6000;
        private final static int CHECK_MONITOR_INTERVAL = 1 * 1000;

        private int mRemoteLowCodeRate = 80 * 1000;
        private int mCodeMonitorInterval = 8 * 1000;
        private int mLowQualityCount = 0;
        private int mTotalQualityCount = 0;
        private int mLowQualityPercentage = 80;
        private boolean mIsMonitoring = false;
        private Object mSyncObj = new Object();

        public void setLowQualityMonitor(int remoteCodeRate, int percentage, int interval) {
            synchronized (mSyncObj) {
                mRemoteLowCodeRate = remoteCodeRate;
                mLowQualityPercentage = percentage;
                // The interval is given in seconds and is raised to at least 6 seconds: 3 becomes
                // 6000 ms.
                mCodeMonitorInterval = interval * 1000 >= MIN_MONITOR_INTERVAL ? interval * 1000 : MIN_MONITOR_INTERVAL;
            }
        }

        private void reset() {
            mLowQualityCount = 0;
            mTotalQualityCount = 0;
        }

        /**
         * Pending runs are removed before posting, so only one chain runs. Without a handler
         * nothing is scheduled and monitoring stays off.
         */
        public void startMonitor() {
			Log.i("yy-video", "#### startMonitor ####");
            reset();
            if (mHandler != null) {
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, CHECK_MONITOR_INTERVAL);
                mIsMonitoring = true;
            }
        }

        public void stopMonitor() {
            Log.i("yy-video", "#### stopMonitor ####");
            reset();
            if (mHandler != null) {
                mHandler.removeCallbacks(this);
            }
            mIsMonitoring = false;
        }

        @Override
        public void run() {
            synchronized (mSyncObj) {
                if (mReadCodeRate < mRemoteLowCodeRate) {
                    Log.i("yy-video", "#### mLowQualityCountLocal++ ReadCodeRate:" + mReadCodeRate + " RemoteLowCodeRate:" + mRemoteLowCodeRate + " ####");
                    mLowQualityCount++;
                }

                mTotalQualityCount++;
                if (mTotalQualityCount >= mCodeMonitorInterval / 1000) {
                    if (mVideoStatusListener != null) {
                        // Integer division truncates, and the comparison is strict, so exactly the
                        // configured percentage counts as normal.
                        int ratio = (mLowQualityCount * 100) / mTotalQualityCount;
                        if (ratio > mLowQualityPercentage) {
                            Log.i("yy-video", "#### OP_LOW_VIDEO_QUALITY low:" + mLowQualityCount + " total:" + mTotalQualityCount + " percentage:" + mLowQualityPercentage);
                            mVideoStatusListener.onVideoStatusChange(OP_LOW_VIDEO_QUALITY);
                        } else {
                            Log.i("yy-video", "#### OP_NORMAL_VIDEO_QUALITY ####");
                            mVideoStatusListener.onVideoStatusChange(OP_NORMAL_VIDEO_QUALITY);
                        }
                    }
                    reset();
                }

                if (mIsMonitoring) {
                    if (mHandler != null) {
                        mHandler.postDelayed(this, CHECK_MONITOR_INTERVAL);
                    }
                } else {
                    stopMonitor();
                }
            }
        }
    }

	private LowQualityMonitor mLowQualityMonitor = new LowQualityMonitor();

	/**
	 * mBindRequested records whether bindService succeeded, so unbindService is called only for an
	 * accepted binding.
	 */
	private void doBindService() {
		Log.i("yy-video", "YYVideo start connect with service");
		Intent intent = new Intent(mContext, YYVideoService.class);
		mBindRequested = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * When connected, sends 'what' 2 to the service before unbinding. Unbinding clears both flags.
	 */
	private void doUnBindService() {
		Log.i("yy-video", "YYVideo start unbind with service");
		if (mIsBound) {
			Message msg = Message.obtain(null, 2);
			msg.replyTo = mService;
			Bundle data = new Bundle();
			msg.setData(data);
			sendMsgToService(msg);
		}
		if (mBindRequested) {
			mContext.unbindService(mConnection);
			mBindRequested = false;
			mIsBound = false;
			Log.i("yy-video", "YYVideo Unbind with service");
		}
	}

	/**
	 * Messages are dropped with a log while the service is not connected. RemoteException is
	 * printed, not rethrown.
	 */
	private void sendMsgToService(Message msg) {
		try {
			if (mService != null) {
				mService.send(msg);
			} else {
				Log.i("yy-video", "send message error");
			}
		} catch (RemoteException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Fixed-point 4:2:0 to packed RGB with 10 fractional bits: 1192 is about 1.164*1024, and 1634,
	 * 833, 400 and 2066 match the shader matrix. V is read from the first quarter plane and U from
	 * the second. Each chroma sample covers two pixels and two rows. Sums are clamped to
	 * 0..262143, so shifting by 10 yields 0..255. Example: Y 235 with neutral chroma gives
	 * 219*1192 = 261048, which becomes 254. rgb must hold width*height*3 bytes.
	 */
	void decodeYV12(byte[] rgb, byte[] yv12, int width, int height) {
		final int frameSize = width * height;

		for (int j = 0, yp = 0; j < height; j++) {
			int up = frameSize + (width*height)/4 + ((j>>1) * width/2);
			int vp = frameSize + ((j>>1) * width/2);
			int u = 0, v = 0;
			for (int i = 0; i < width; i++, yp++) {
				int y1 = (yv12[yp] & 0xff) - 16;
				if (y1 < 0) {
					y1 = 0;
				}

				if ((i & 1) == 0) {
					v = (yv12[vp++] & 0xff) - 128;
					u = (yv12[up++] & 0xff) - 128;
				}

				int y1192 = 1192 * y1;
				int r = (y1192 + 1634 * v);
				int g = (y1192 - 833 * v - 400 * u);
				int b = (y1192 + 2066 * u);

				if (r < 0) {
					r = 0;
				} else if (r > 262143) {
					r = 262143;
				}
				if (g < 0) {
					g = 0;
				} else if (g > 262143) {
					g = 262143;
				}
				if (b < 0) {
					b = 0;
				} else if (b > 262143) {
					b = 262143;
				}

				rgb[yp*3 + 0] = (byte) ((r >> 10) & 0xff);
				rgb[yp*3 + 1] = (byte) ((g >> 10) & 0xff);
				rgb[yp*3 + 2] = (byte) ((b >> 10) & 0xff);
			}
		}
	}

}
