/*
 * Fetches URLs over HTTP. download returns a response body as one string. downFile opens a stream
 * with getInputStreamFromUrl and hands it to FileUtils.write2SDFromInput, reporting 0 for a saved
 * file and -1 otherwise.
 */
package com.calvovel.im.common.utils.fileutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader {

	public static String download(String urlStr) {
		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader buffer = null;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();
			buffer = new BufferedReader(new InputStreamReader(urlConn
					.getInputStream()));
			while ((line = buffer.readLine()) != null) {
				// readLine strips line terminators and none are added back, so the lines run
				// together. On an error, the text read so far is returned, which may be empty.
				sb.append(line);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// If the connection fails before the reader exists, buffer is null and the
				// resulting exception is caught here.
				buffer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * 下载文件到SD卡指定路径
	 * @param urlStr
	 * @param path
	 * @param fileName
	 * @return 下载结果， -1--下载失败   0--下载成功
	 */
	public static int downFile(String urlStr, String path, String fileName) {
		InputStream inputStream = null;
		int result = -1;
		try {
			inputStream = getInputStreamFromUrl(urlStr);
			File resultFile = FileUtils.write2SDFromInput(path, fileName,
					inputStream);
			// A null file (not created, or copying stopped partway) counts as failure.
			if (resultFile == null) {
				// The finally block still runs on this early return and closes the stream.
				return result;
			}
			result = 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Once copying starts, write2SDFromInput closes the stream through its buffered
				// wrapper. This close also covers failures that happen before that point.
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static InputStream getInputStreamFromUrl(String urlStr)
			throws MalformedURLException, IOException {
		URL url = new URL(urlStr);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		// HttpURLConnection throws IOException here for error status codes, so downFile returns -1
		// for them. The caller owns the returned stream and must close it.
		InputStream inputStream = urlConn.getInputStream();
		return inputStream;
	}
}
