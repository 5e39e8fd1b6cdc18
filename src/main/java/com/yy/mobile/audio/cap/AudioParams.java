/*
 * Holds echo-cancellation and volume tuning state that is exchanged with native code through one
 * instance created by init(). Before each call to the native setAudioParams() or getAudioParams(),
 * a public method builds a bit mask in dataChanged from the *_POS constants. loadParams() restores
 * a volume table, a stored system delay and the AEC modes for each speaker type from YYSdkData,
 * then pushes them. storeAudioParams() reads values back and persists them, folding the new delay
 * into a running average. changeSpeakerType() picks the AEC mode and the ns/vad/nlp settings for
 * earphone or loudspeaker.
 */
package com.yy.mobile.audio.cap;

import android.os.Build;

import com.duowan.mobile.util.CPUFeatures;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.utils.SdkConfig;
import com.duowan.mobile.xiaomi.utils.Utils;
import com.yy.mobile.audio.YYSdkData;
import com.yy.mobile.audio.YYSdkDataVolInfo;

import java.util.HashSet;

public class AudioParams {

	private static final String TAG = "yy-audio"; // $NON-NLS$

	/**
	 * Snapshot filled by getReportData(); -1 fields and errorCode 0 are the reset state and stay
	 * that way unless the AEC type is webrtc AEC.
	 */
	public static class ReportData {
		public int curSysVol = -1;
		public int curRatio = -1;
		public int curSpeakerType = -1;
		public int sysDelay = -1;
		public int errorCode = 0;

		private void reset() {
			curSysVol = -1;
			curRatio = -1;
			curSpeakerType = -1;
			sysDelay = -1;
			errorCode = 0;
		}

		private void showStat() {
			Log.d(TAG,
					"getReportData ratio=" + curRatio + ",sysvol=" + curSysVol
							+ ",speakerType=" + curSpeakerType + ",sysDelay="
							+ sysDelay + ",errorCode=" + errorCode);
		}
	};

	// public variables
	// aecType
	public static final int AECTYPE_WEBRTC_AECM = 0;
	/**
	 * These values fill aecModeConfig and aecMode.
	 */
	public static final int AECTYPE_WEBRTC_AEC = 1;

	// speakerType
	public static final int EARPHONE = 0;
	/**
	 * Speaker types double as row indexes into modeConfig and aecModeConfig, so only 0 and 1 are
	 * valid.
	 */
	public static final int LOUDSPEAKER = 1;

	// data for native
	private static final int NS = 0;
	/**
	 * NS (0), VAD and NLP are column indexes into a modeConfig row.
	 */
	private static final int VAD = 1;
	private static final int NLP = 2;
	/**
	 * This and the *_POS constants below are distinct single bits (64, 8, 2, 16, 32, 1), so they
	 * can be OR'd together into dataChanged.
	 */
	private static final int DECREASE_RATIO_POS = 64;

	private static final int VOLUMN_INFO_POS = 8;
	private static final int AEC_DELAY_INFO_POS = 2;
	private static final int SPEAKER_TYPE_POS = 16;
	private static final int SYSTEM_VOL_POS = 32;
	private static final int AEC_MODE_POS = 1;
	/**
	 * Compared with Utils.getMaxCpuFreq() in calculateAecMode().
	 */
	private static final int MAX_CPU_FREQ_LIMIT = 1000000;
	/**
	 * Device models that always get AECM on the loudspeaker, whatever the CPU check decides.
	 */
	private static final HashSet<String> MODELS_AECM_LOUDSPEAKER = new HashSet<String>();

	static {
		MODELS_AECM_LOUDSPEAKER.add("Nexus 4"); // $NON-NLS$
	}

	// instance
	private static AudioParams instance = null;

	// private variables
	private int dataChanged = 0;

	// aecMode:1=webrtcaec 0=webrtcaecm
	private int aecMode = -1;

	// >=0 means valid delay saved in the system sdk data
	private int sysDelay = -1;
	/**
	 * Not assigned anywhere in this Java code; saveDelay() and getReportData() read it after a
	 * getAudioParams() call.
	 */
	private int errCode;

	// for report var
	private int[] mVolumnInfoArray = null;
	@SuppressWarnings("unused")
	private int mVolumnInfoArrayLen = 0;
	/**
	 * -1 until changeSpeakerType() first runs; loadAecMode() and setAecModeConfig() test it before
	 * reapplying.
	 */
	private int speakerType = -1;
	private int systemVol = -1;
	private int decreaseRatio = -1;

	private YYSdkDataVolInfo mVolumnInfo = new YYSdkDataVolInfo();
	private int i_stored_sys_delay;
	private String str_stored_sys_delay;

	// webrtc's parameters, ns vad nlp
	private int[][] modeConfig = new int[][] { { 2, 0, 1 }, { 3, 3, 2 } };
	/**
	 * Filled from the modeConfig row for the speaker type; for example, loudspeaker gives ns 3,
	 * vad 3, nlp 2.
	 */
	private int nsMode;
	@SuppressWarnings("unused")
	private int vadMode;
	private int nlpMode;

	// aecModeConfig
	private int aecModeConfig[] = new int[2];

	public AudioParams() {
	}

	/**
	 * Replaces any earlier instance and computes default AEC modes only; stored data is read later
	 * by loadParams().
	 */
	public static void init() {
		instance = new AudioParams();
		instance.calculateAecMode();
		Log.i(TAG, "[AudioParams]## init & load ##"); // $NON-NLS$
	}

	/**
	 * Returns null until init() has run, and only logs in that case.
	 */
	public static AudioParams inst() {
		if (instance == null) {
			Log.e(TAG, "[AudioParams]inst():audio params is not inited!"); // $NON-NLS$
		}
		return instance;
	}

	/**
	 * Leaves sysDelay at -1 when the key is missing or its text is not an integer; stored "120"
	 * gives 120.
	 */
	private void loadDelay() {
		// load delay if available
		byte str_temp[] = YYSdkData.inst().get("stored_sys_delay"); // $NON-NLS$
		if (str_temp != null) {
			str_stored_sys_delay = new String(str_temp);
			Log.i(TAG, "[AEC]Get stored delay param:"
					+ str_stored_sys_delay);
			try {
				i_stored_sys_delay = Integer.parseInt(str_stored_sys_delay);
			} catch (NumberFormatException e) {

				i_stored_sys_delay = -1;
			}
		} else {
			i_stored_sys_delay = -1;
		}
		sysDelay = i_stored_sys_delay;
	}

	/**
	 * Keeps a running average of measured delays. The first three positive samples are simply
	 * averaged. After that, a sample within 50 of the stored average joins it, and any other
	 * sample counts as abnormal. When abnormal samples outnumber normal ones, the state is
	 * cleared. Example: sum 300, count 3, average 100; a delay of 140 gives diff -40, so sum 440,
	 * count 4, average 110. A delay of 200 gives diff -100, so the abnormal count goes to 1.
	 * Division is integer.
	 */
	private void saveDelay() {
		// save delay
		int delay = sysDelay;
		int error_code = errCode;

		Log.i(TAG, "[AEC]delay is " + delay);
		// Zero or negative delays leave the averaging state untouched; only the error code is
		// written.
		if (delay > 0) {
			String str_stored_normal_sys_delay_sum, str_stored_normal_count, str_stored_abnormal_count;
			int i_stored_normal_sys_delay_sum, i_stored_normal_count, i_stored_abnormal_count;
			byte strTemp1[] = YYSdkData.inst().get(
					"stored_normal_sys_delay_sum"); // $NON-NLS$
			if (strTemp1 != null) {
				str_stored_normal_sys_delay_sum = new String(strTemp1);
			} else {
				str_stored_normal_sys_delay_sum = "0"; // $NON-NLS$
			}
			strTemp1 = YYSdkData.inst().get("stored_normal_count"); // $NON-NLS$
			if (strTemp1 != null) {
				str_stored_normal_count = new String(strTemp1);
			} else {
				str_stored_normal_count = "0"; // $NON-NLS$
			}
			strTemp1 = YYSdkData.inst().get("stored_abnormal_count"); // $NON-NLS$
			if (strTemp1 != null) {
				str_stored_abnormal_count = new String(strTemp1);
			} else {
				str_stored_abnormal_count = "0"; // $NON-NLS$
			}
			Log.i(TAG, "[AEC]previous stored data is: "
					+ str_stored_sys_delay + ","
					+ str_stored_normal_sys_delay_sum + ","
					+ str_stored_normal_count + ","
					+ str_stored_abnormal_count);
			try {
				i_stored_normal_sys_delay_sum = Integer
						.parseInt(str_stored_normal_sys_delay_sum);
				i_stored_normal_count = Integer
						.parseInt(str_stored_normal_count);
				i_stored_abnormal_count = Integer
						.parseInt(str_stored_abnormal_count);
			} catch (NumberFormatException e) {

				i_stored_normal_sys_delay_sum = 0;
				i_stored_normal_count = 0;
				i_stored_sys_delay = 0;
				i_stored_abnormal_count = 0;
			}
			// A zero or negative stored count is treated as having no history, so everything
			// restarts from 0.
			if (i_stored_normal_count <= 0) {
				i_stored_normal_sys_delay_sum = 0;
				i_stored_normal_count = 0;
				i_stored_sys_delay = 0;
				i_stored_abnormal_count = 0;
			}

			// Warm-up phase: below three normal samples, every delay is accepted, which also
			// clears the abnormal count.
			if (i_stored_normal_count < 3) {
				i_stored_normal_sys_delay_sum += delay;
				i_stored_normal_count++;
				i_stored_sys_delay = i_stored_normal_sys_delay_sum
						/ i_stored_normal_count;
				i_stored_abnormal_count = 0;
			} else {
				// Compares against i_stored_sys_delay, the average read by loadDelay() or left by
				// the previous save.
				int diff = i_stored_sys_delay - delay;
				if ((diff >= -50) && (diff <= 50)) { // within 50ms
					i_stored_normal_sys_delay_sum += delay;
					i_stored_normal_count++;
					i_stored_sys_delay = i_stored_normal_sys_delay_sum
							/ i_stored_normal_count;
				} else {
					i_stored_abnormal_count++;
					// Once abnormal samples exceed normal ones, the history is dropped so the next
					// delays rebuild the average from scratch.
					if (i_stored_abnormal_count > i_stored_normal_count) {
						i_stored_normal_sys_delay_sum = 0;
						i_stored_normal_count = 0;
						i_stored_sys_delay = 0;
						i_stored_abnormal_count = 0;
					}
				}
			}
			YYSdkData.inst().put("stored_sys_delay", // $NON-NLS$
					Integer.toString(i_stored_sys_delay).getBytes());
			YYSdkData.inst().put(
					"stored_normal_sys_delay_sum", // $NON-NLS$
					Integer.toString(i_stored_normal_sys_delay_sum).getBytes());
			YYSdkData.inst().put("stored_normal_count", // $NON-NLS$
					Integer.toString(i_stored_normal_count).getBytes());
			YYSdkData.inst().put("stored_abnormal_count", // $NON-NLS$
					Integer.toString(i_stored_abnormal_count).getBytes());
			Log.i(TAG, "[AEC]after update, stored data is: "
					+ i_stored_sys_delay + ","
					+ i_stored_normal_sys_delay_sum + ","
					+ i_stored_normal_count + "," + i_stored_abnormal_count);
		}
		// The error code is saved on every call, even when the delay is skipped.
		YYSdkData.inst().put("stored_aec_error_code", // $NON-NLS$
				Integer.toString(error_code).getBytes());
	}

	/**
	 * The array holds two ints per volume level; a maximum level of 15 gives 30 entries, handed to
	 * loadObject().
	 */
	private void loadRatio() {
		int maxVolLevel = SdkConfig.instance().getMaxVolumeLevel();
		mVolumnInfoArrayLen = maxVolLevel * 2;
		mVolumnInfoArray = new int[mVolumnInfoArrayLen];
		mVolumnInfo.loadObject(mVolumnInfoArray);
	}

	/**
	 * Skipped when loadRatio() never ran and the array is still null.
	 */
	private void saveRatio() {
		if (mVolumnInfoArray != null) {
			mVolumnInfo.saveObject(mVolumnInfoArray);
		}
	}

	/**
	 * Stored values override the defaults from calculateAecMode().
	 */
	private void loadAecMode() {
		byte[] aecModeEarphone = YYSdkData.inst().get("aecModeEarphone"); // $NON-NLS$
		if (aecModeEarphone != null) {
			this.aecModeConfig[0] = Integer.parseInt(new String(aecModeEarphone));
		}

		byte[] aecModeLoudspeaker = YYSdkData.inst().get("aecModeLoudspeaker"); // $NON-NLS$
		if (aecModeLoudspeaker != null) {
			this.aecModeConfig[1] = Integer.parseInt(new String(aecModeLoudspeaker));
		}
		
		// Reapplies the current speaker type so that aecMode follows the loaded config; -1 would
		// index outside aecModeConfig.
		if(this.speakerType!=-1){
			this.changeSpeakerType(this.speakerType);
		}
	}

	private void saveAecMode() {
		YYSdkData.inst().put("aecModeEarphone", // $NON-NLS$
				Integer.toString(this.aecModeConfig[0]).getBytes());
		YYSdkData.inst().put("aecModeLoudspeaker", // $NON-NLS$
				Integer.toString(this.aecModeConfig[1]).getBytes());
	}
	
	private void calculateAecMode() {
		// AECM is chosen for a single CPU below the frequency limit or when VFP is missing;
		// otherwise AEC is used for both speaker types.
		if (((Utils.isSingleCpu() && Utils.getMaxCpuFreq() < MAX_CPU_FREQ_LIMIT)) || (!CPUFeatures.isVFPSupp())) {
			this.aecModeConfig[0] = AudioParams.AECTYPE_WEBRTC_AECM;
			this.aecModeConfig[1] = AudioParams.AECTYPE_WEBRTC_AECM;
		} else {
			this.aecModeConfig[0] = AudioParams.AECTYPE_WEBRTC_AEC;
			this.aecModeConfig[1] = AudioParams.AECTYPE_WEBRTC_AEC;
		}
		if (MODELS_AECM_LOUDSPEAKER.contains(Build.MODEL)) {
			this.aecModeConfig[1] = AudioParams.AECTYPE_WEBRTC_AECM;
		}
	}
	public synchronized void loadParams() {

		// Only logs; execution continues and YYSdkData.inst() is used below anyway.
		if (YYSdkData.inst() == null) {
			Log.e(TAG, "YYSdkData not initialized.");
		}

		dataChanged = VOLUMN_INFO_POS;
		
		loadRatio();
		// The mask becomes 8 | 2 = 10 before setAudioParams(); loadAecMode() runs afterwards
		// because changeSpeakerType() overwrites dataChanged.
		dataChanged |= AEC_DELAY_INFO_POS;
		loadDelay();
		Log.i(TAG, "[AEC]Set preset system delay value:" + sysDelay + "dataChanged:"+dataChanged);

		setAudioParams();
		
		loadAecMode();
	}

	public synchronized void storeAudioParams() {
		// Mask 10 again; getAudioParams() runs before the saves, which read sysDelay, errCode and
		// the volume array.
		dataChanged = VOLUMN_INFO_POS | AEC_DELAY_INFO_POS;
		getAudioParams();
		saveDelay();

		saveRatio();
		
		saveAecMode();
	}

	public synchronized void changeSystemVol(int vol) {
		// Cleared first so that only the volume bit (32) is set; nothing reaches native code when
		// the volume is unchanged.
		dataChanged = 0;

		if (systemVol != vol) {
			systemVol = vol;
			dataChanged |= SYSTEM_VOL_POS;
			setAudioParams();
		}
	}

	/**
	 * newSpeakerType must be 0 or 1 because it indexes aecModeConfig and modeConfig. Example:
	 * switching from earphone to loudspeaker with config AEC and a previous aecMode of AECM sets
	 * aecMode 1, ns/vad/nlp 3/3/2 and mask 1 | 16 = 17, then calls setAudioParams(). Returns the
	 * active AEC type.
	 */
	public synchronized int changeSpeakerType(int newSpeakerType) {
		dataChanged = 0;

		int newAecMode = this.aecModeConfig[newSpeakerType];
		
		if (newAecMode != aecMode) {
			aecMode = newAecMode;
			dataChanged |= AEC_MODE_POS;
			
			// ns/vad/nlp are only refreshed on a switch into AEC; under AECM they keep their
			// earlier values.
			if (aecMode == AudioParams.AECTYPE_WEBRTC_AEC) {
				nsMode = modeConfig[newSpeakerType][NS];
				vadMode = modeConfig[newSpeakerType][VAD];
				nlpMode = modeConfig[newSpeakerType][NLP];
			}
		}
		
		if (newSpeakerType != speakerType) {
			speakerType = newSpeakerType;
			dataChanged |= SPEAKER_TYPE_POS;
		}
		Log.i(TAG, "speaker type change: aecMode=" + aecMode + ",speakerType=" + speakerType);
		// Native code is only called when the AEC mode or the speaker type actually changed.
		if (dataChanged > 0) {
			setAudioParams();
		}

		return aecMode;
	}

	public synchronized void getReportData(ReportData reportData) {
		reportData.reset();
		// Native values are only fetched, with mask 64, under webrtc AEC; otherwise the reset
		// values are reported.
		if (aecMode == AudioParams.AECTYPE_WEBRTC_AEC) {
			dataChanged = DECREASE_RATIO_POS;
			getAudioParams();

			reportData.curRatio = decreaseRatio;
			reportData.curSysVol = systemVol;
			reportData.curSpeakerType = speakerType;
			reportData.sysDelay = sysDelay;
			reportData.errorCode = errCode;
		}
		reportData.showStat();
	}

	public synchronized void setAecModeConfig(int iSpeakerType , int iAecMode){
		// An invalid value is only logged; it is still stored below.
		if((iAecMode !=AudioParams.AECTYPE_WEBRTC_AEC ) && (iAecMode != AudioParams.AECTYPE_WEBRTC_AECM)){
			Log.i(TAG, "invalid aecMode value");
		}
		
		Log.i(TAG, "setAecModeConfig speakerType=" + iSpeakerType + ",aecMode=" + iAecMode);
		aecModeConfig[iSpeakerType] = iAecMode;
		
		// Takes effect at once only when it targets the active speaker type; otherwise it waits
		// for the next changeSpeakerType().
		if(iSpeakerType == speakerType){
			this.changeSpeakerType(speakerType);
		}
	}
	/**
	 * Native bodies; callers set dataChanged before each call.
	 */
	private native void getAudioParams();

	private native void setAudioParams();


}
