/*
 * Handles file work on Android external storage by prefixing each relative path with the storage
 * root. write2SDFromInput creates the directory and the file, then copies a stream into the file.
 * Smaller helpers report whether a file exists and whether the storage is mounted, and give a MIME
 * type and a timestamp string.
 */
package com.calvovel.im.common.utils.fileutil;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.activation.MimetypesFileTypeMap;

public class FileUtils {
	private static MimetypesFileTypeMap typeMap = null;
    static{
		if (typeMap == null) {
			typeMap = new MimetypesFileTypeMap();
		}
	}
	public static String getSDPATH() {

		// The trailing slash lets callers pass relative names such as "docs/a.pdf" directly.
		return Environment.getExternalStorageDirectory() + "/";
	}

	// 在SD卡上创建文件
	public static File creatSDFile(String fileName) throws IOException {
		File file = new File(getSDPATH() + fileName);
		// createNewFile returns false for a file that already exists, and that result is ignored,
		// so the same File is returned either way.
		file.createNewFile();
		return file;
	}

	// 在SD卡上创建目录
	public static File creatSDDir(String dirName) {
		File dir = new File(getSDPATH() + dirName);
		// list() returns null when the path is missing or is not a directory, and that is when
		// mkdirs runs.
		if (dir.list() == null) {
			dir.mkdirs();
		}
		return dir;
	}

	// 判断文件是否存在
	public static boolean isFileExist(String fileName) {
		File file = new File(getSDPATH() + fileName);
		return file.exists();
	}

	// 判断SD卡是否已挂载
	public static boolean isSdExist() {
		String sdStatus = Environment.getExternalStorageState();
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}
		return true;
	}

	/**
	 * 将一个InputStream里面的数据写入到SD卡中
	 */
	public static File write2SDFromInput(String path, String fileName,
			InputStream input) {
		// Returns null if creating the file fails or if copying stops partway.
		File file = null;
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;
		try {
			creatSDDir(path);
			// path and fileName are joined with no separator, so path needs its own trailing
			// slash. An existing file is truncated when the FileOutputStream opens it.
			file = creatSDFile(path + fileName);
			bis = new BufferedInputStream(input);
			bos = new BufferedOutputStream(new FileOutputStream(file));
			// Copies in 10 KB chunks; read returns -1 only at the end of the stream.
			byte[] buffer = new byte[1024 * 10];
			int len = 0;
			while((len=bis.read(buffer))!=-1){
				bos.write(buffer, 0, len);
				System.out.println("write len>>>>"+len);
			}
			bos.flush();
			return file;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(bos!=null)
		        	bos.close();
		    	if(bis!=null)
		    		bis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static String getFileType(File file){
		// The type is looked up from the file's extension through the shared typeMap.
		return typeMap.getContentType(file);
	}
	public static String getCurrentTime(){
		Date date = new Date();
		// The pattern gives the date, a dot, the time to seconds, a dot, then three-digit
		// milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd.HH:mm:ss.SSS");
		return sdf.format(date);
	}
}
