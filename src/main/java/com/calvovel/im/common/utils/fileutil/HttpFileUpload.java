/*
 * Writes a multipart/form-data body by hand over an HttpURLConnection and returns the server's
 * reply text. The list variant sends every text field first, then every file part, each opened by
 * a boundary line, then the closing line; the answer variant wraps one file and an answerId field
 * into that call.
 */
package com.calvovel.im.common.utils.fileutil;

import com.calvovel.im.common.Contants.FileContants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件上传: multipart/form-data POST of text fields and files.
 */
public class HttpFileUpload {

	/**
	 * Uploads one file (form field "file") for an answer.
	 *
	 * @return the URL of the stored file, as the server answers it; null on failure
	 */
	public static String post(String url, String answerId, File file) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("answerId", answerId);
		List<FormFile> files = new ArrayList<FormFile>();
		// The file's own name becomes the filename sent to the server.
		files.add(new FormFile(file.getName(), file, "file", FileUtils.getFileType(file)));
		return post(url, params, files);
	}

	/**
	 * @return the server's answer (trimmed), or null when its status is not 2xx
	 */
	public static String post(String url, Map<String, String> params, List<FormFile> files) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + FileContants.BOUNDARY);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		try {
			for (Map.Entry<String, String> param : params.entrySet()) {
				out.writeBytes(FileContants.HYPHENS + FileContants.BOUNDARY + FileContants.END);
				out.writeBytes("Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + FileContants.END + FileContants.END);
				// Written as UTF-8 bytes, because writeBytes keeps only the low byte of each char;
				// a null value is sent as the text "null".
				out.write(String.valueOf(param.getValue()).getBytes("UTF-8"));
				out.writeBytes(FileContants.END);
			}
			for (FormFile ff : files) {
				out.writeBytes(FileContants.HYPHENS + FileContants.BOUNDARY + FileContants.END);
				// Encoded as UTF-8 for the same reason, so non-ASCII file names survive.
				out.write(("Content-Disposition: form-data; name=\"" + ff.getFormFieldName() + "\"; filename=\""
						+ ff.getFileName() + "\"" + FileContants.END).getBytes("UTF-8"));
				out.writeBytes("Content-Type: " + ff.getContentType() + FileContants.END + FileContants.END);
				// Streamed in 8 KB chunks and closed even when a read fails.
				InputStream in = new FileInputStream(ff.getFile());
				try {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1)
						out.write(buffer, 0, len);
				} finally {
					in.close();
				}
				out.writeBytes(FileContants.END);
			}
			// The closing boundary must come after all parts, or the server sees an unfinished
			// body.
			out.writeBytes(FileContants.ENDLINE);
			out.flush();
		} finally {
			out.close();
		}
		// Asked only after the body is closed, since the response waits for the full request.
		int status = conn.getResponseCode();
		// A non-2xx status gives null without reading the error body.
		if (status < 200 || status >= 300)
			return null;
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1)
				body.write(buffer, 0, len);
		} finally {
			in.close();
		}
		// Trimmed so a trailing newline from the server does not end up in the returned URL.
		return body.toString("UTF-8").trim();
	}
}
