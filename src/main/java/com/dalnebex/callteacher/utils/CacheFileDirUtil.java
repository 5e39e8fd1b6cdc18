/*
 * Builds paths under a dalnebex folder on external storage. One lazily created instance makes the
 * voice, image and download folders when it is first built, and the getters join those folder
 * names onto the base path. A cached file for a URL is named by the URL's hash code, and the voice
 * lookup by URL returns null when that file does not exist.
 */
package com.dalnebex.callteacher.utils;

import android.os.Environment;

import java.io.File;

/**
 * 缓存文件目录工具
 */
public class CacheFileDirUtil {
	// 存在地址
	// 录音缓存
	// 图片缓存

	// 单例模式
	private static CacheFileDirUtil cacheFileDirUtil = null;

	private String basePath;
	private String voiceCache;
	private String imgCache;
	private String download;

	private CacheFileDirUtil() {
		// 构造函数中初始化内部的目录
		basePath = Environment.getExternalStorageDirectory() + "/dalnebex";
		voiceCache = "/voicecache";
		imgCache = "/images";
		download = "/download";
		File voiceCache = new File(basePath + this.voiceCache);
		if (!voiceCache.exists())
			voiceCache.mkdirs();
		File imgCache = new File(basePath + this.imgCache);
		if (!imgCache.exists())
			imgCache.mkdirs();
		File download = new File(basePath + this.download);
		if (!download.exists())
			download.mkdirs();
	}

	/**
	 * Creates the instance lazily without locking, and the first call also creates the folders.
	 */
	public static CacheFileDirUtil getInstance() {
		if (cacheFileDirUtil == null)
			cacheFileDirUtil = new CacheFileDirUtil();
		return cacheFileDirUtil;
	}

	/**
	 * Each call builds a new name from the current time in milliseconds, so two calls within the
	 * same millisecond give the same path.
	 */
	public String getVoiceCache() {
		return basePath + voiceCache + "/"
				+ System.currentTimeMillis() + ".amr";
	}

	public String getVoiceCacheDir() {
		return basePath + voiceCache;
	}

	public String getImageCacheDir() {
		return basePath + imgCache;
	}

	/**
	 * 获取下载文件的存储目录
	 */
	public String getDownloadDir() {
		return basePath + download;
	}

	/**
	 * Equal URLs always map to the same file name because only url.hashCode() is used.
	 */
	public String decodeVoiceCache(String url) {
		return getVoiceCacheDir() + "/" + url.hashCode();
	}

	public String decodeImageCache(String url) {
		return getImageCacheDir() + "/" + url.hashCode();
	}

	public File getVoiceCache(String url) {
		File file;
		file = new File(decodeVoiceCache(url));
		if (!file.exists()) {
			file = null;
		}
		return file;
	}
}
