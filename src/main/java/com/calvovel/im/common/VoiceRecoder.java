/*
 * Static helpers that record voice to files under the SD path with an Android MediaRecorder or an
 * ExtAudioRecorder, and play files with a MediaPlayer. Static state is shared by all callers: a
 * list of recorded files for later bulk deletion, and micRecordFlag, which lets
 * record(MediaRecorder, ...) start only when the flag is clear; stopRecord(MediaRecorder) clears
 * it again. Callers own the recorders; a MediaRecorder is released on stop or on failure, so each
 * recording needs a new one. recordChat neither checks the flag nor tracks its files.
 */
package com.calvovel.im.common;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.calvovel.im.common.utils.fileutil.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class VoiceRecoder {

	/**
	 * Filled by both record overloads but never by recordChat; emptied only by
	 * delete_Record_Files.
	 */
	private static ArrayList<File> recordFileList = new ArrayList<File>();
	private static boolean micRecordFlag = false;

	public static boolean isMicRecordFlag() {
		return micRecordFlag;
	}

	public static void setMicRecordFlag(boolean micRecordFlag) {
		VoiceRecoder.micRecordFlag = micRecordFlag;
	}

	public static ArrayList<File> get_Record_Files() {
		return recordFileList;
	}

	/**
	 * Deletes each file and ignores failures, replaces the list, and always returns true.
	 */
	public static boolean delete_Record_Files() {
		if (recordFileList != null) {
			Iterator<File> it = recordFileList.iterator();
			while (it.hasNext()) {
				File f = it.next();
				f.delete();
			}
		}
		recordFileList = new ArrayList<File>();
		return true;
	}

	/**
	 * Deletes direct children only; a non-empty subdirectory stays, since File.delete does not
	 * recurse.
	 */
	public static void delete_DirFile(String saveDir) {
		String path = FileUtils.getSDPATH() + "drtv-tutor-online/voices/" + saveDir;
		File dir = new File(path);
		if (dir.exists()) {
			File[] fileList = dir.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				fileList[i].getAbsoluteFile().delete();
			}
		} else {
			return;
		}
	}

	public static synchronized File record(MediaRecorder mediaRecorder, String saveDir, String fileName) {
		File f = null;
		boolean canRecord = (mediaRecorder != null);
		// With a null recorder or a recording already running, nothing is touched and null is
		// returned.
		if (canRecord & !micRecordFlag) {
			f = null;
			String path = FileUtils.getSDPATH() + "drtv-tutor-online/voices/" + saveDir;
			File dir = new File(path);
			// list() returns null when the directory does not exist, which triggers mkdirs.
			if (dir.list() == null) {
				dir.mkdirs();
			}
			try {
				// createTempFile inserts random digits between prefix and suffix, e.g. fileName
				// "7" gives "askvoice7-123456.3gp".
				f = File.createTempFile("askvoice" + fileName + "-", ConstantsChild.VOICES_POSTFIX, dir);
				// MediaRecorder requires this order of source, format, encoder, output file,
				// prepare, then start; a different order throws IllegalStateException.
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				// set the output format of the recording
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				// set the audio encoding
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mediaRecorder.setOutputFile(f.getAbsolutePath());
				mediaRecorder.prepare();
				mediaRecorder.start();
				micRecordFlag = true;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// After release the recorder cannot be reused, so the caller must create a new
				// one.
				mediaRecorder.reset();
				mediaRecorder.release();
				micRecordFlag = false;
				return null;
			}
			// strip the random temp-file suffix after "-"
			String fn = f.getName();
			fn = fn.substring(0, fn.indexOf("-"));
			// Example: "askvoice7-123456.3gp" becomes "askvoice7.3gp", so recordings with the same
			// fileName target the same name; indexOf takes the first "-", so fileName "a-b" yields
			// "askvoicea".
			File newFile = new File(path + "/" + fn + ConstantsChild.VOICES_POSTFIX);
			// renameTo's result is not checked; f and the list take newFile either way.
			f.renameTo(newFile);
			f = newFile;
			recordFileList.add(newFile);
		}
		return f;
	}

	public static String getNowFormat() {
		// "hh" is a 12-hour field, but createTempFile still adds random digits, so names stay
		// distinct.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddhhmmss");
		return format.format(new Date());
	}

	/**
	 * savePath and fileName are joined as plain strings, so savePath must end with a separator,
	 * e.g. "/sdcard/x/" + "a.wav".
	 */
	public static File record(ExtAudioRecorder extAudioRecorder, String savePath, String fileName) {
		File dir = new File(savePath);
		if (dir.list() == null) {
			dir.mkdirs();
		}
		File file = new File(savePath + fileName);
		extAudioRecorder.setOutputFile(savePath + fileName);
		extAudioRecorder.prepare();
		extAudioRecorder.start();
		recordFileList.add(file);
		return file;
	}

	/**
	 * Uses AAC rather than AMR_NB; if the failure comes after createTempFile, the released
	 * recorder's temp file is still returned.
	 */
	public static File recordChat(MediaRecorder mediaRecorder, String path) {
		File f = null;
		File dir = new File(path);
		if (dir.list() == null) {
			dir.mkdirs();
		}
		try {
			f = File.createTempFile(getNowFormat(), ConstantsChild.VOICES_POSTFIX, dir);
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setOutputFile(f.getAbsolutePath());
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			mediaRecorder.reset();
			mediaRecorder.release();
		}
		return f;
	}

	/**
	 * Same as the ExtAudioRecorder record overload, except the file is not added to
	 * recordFileList.
	 */
	public static File recordChat(ExtAudioRecorder extAudioRecorder, String savePath, String fileName) {
		File dir = new File(savePath);
		if (dir.list() == null) {
			dir.mkdirs();
		}
		File file = new File(savePath + fileName);
		extAudioRecorder.setOutputFile(savePath + fileName);
		extAudioRecorder.prepare();
		extAudioRecorder.start();
		return file;
	}

	public static void stopRecord(ExtAudioRecorder extAudioRecorder) {
		if (extAudioRecorder != null) {
			extAudioRecorder.stop();
			extAudioRecorder.release();
		}
	}

	public static synchronized void stopRecord(MediaRecorder mediaRecorder) {
		if (mediaRecorder != null) {
			// Acts only after a successful record(MediaRecorder, ...); otherwise the recorder is
			// left untouched and not released.
			if (micRecordFlag) {
				mediaRecorder.stop();
				mediaRecorder.reset();
				// You can reuse the object by going back to
				// setAudioSource() step
				mediaRecorder.release();
				// Now the object cannot be reused
				micRecordFlag = false;
			}
		}
	}

	/**
	 * setDataSource needs an idle player, which stopPlay restores with reset, so the same player
	 * can be reused.
	 */
	public static synchronized void play(String path, MediaPlayer mediaPlayer) {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.setDataSource(path);
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
				stopPlay(mediaPlayer);
			}
		}
	}

	public static synchronized void stopPlay(MediaPlayer mediaPlayer) {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.reset();
		}
	}

	/**
	 * Standalone check of the "-" stripping in record: prints "askvoice1-123344343.txt", then
	 * "askvoice1", then renames the file.
	 */
	public static void main(String[] args) {
		File file = new File("c:/askvoice1-123344343.txt");
		String fn = file.getName();
		System.out.println(fn);
		System.out.println(fn.substring(0, fn.indexOf("-")));
		File newFile = new File("c:/askvoice1.txt");
		file.renameTo(newFile);
	}
}
