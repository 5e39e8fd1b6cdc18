/*
 * Sends a multipart/form-data POST built from text fields and local file paths, and reports upload
 * progress and the outcome through one listener. doPostRequestWithFormData first adds up the
 * expected body size. It hands that total to a CountingOutputStream wrapped around the
 * connection's output stream, then writes the text parts, the file parts and the closing boundary
 * through it, so each write updates progress against that total. After the body is closed it reads
 * the response code. A 200 with a non-empty body goes to finished; otherwise the listener gets
 * failed with a RemoteException or a NullPointerException.
 */
package com.dalnebex.callteacher.utils;

import android.text.TextUtils;

import com.jxl.netframe.IOBufferListener;
import com.jxl.netframe.ProcessListener;
import com.dalnebex.callteacher.parser.RemoteException;
import com.dalnebex.callteacher.parser.ResponseError;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.conn.HttpHostConnectException;

public class MultipartUtil {

	/**
	 * 
	 * @param sUrl
	 *            url地址
	 * @param params
	 *            参数
	 * @param files
	 *            文件
	 * @param listener
	 *            回调
	 */
	public static void doPostRequestWithFormData(String sUrl, Map<String, String> params, Map<String, String> files, ProcessListener listener)
			throws IllegalArgumentException {

		/*
		 * 保证监听器存在
		 */
		if (listener == null)
			throw new IllegalArgumentException("process listener can not null");

		// Every part opens with PREFIX + BOUNDARY + LINE_END and the body ends with PREFIX +
		// BOUNDARY + PREFIX + LINE_END. The same constants feed both the size estimate and the
		// actual writes, so changing one without the other makes the progress total disagree with
		// the bytes sent.
		final String BOUNDARY = "i1tJAhkclo2U-qloqU5vmWeIoGCO54ibAdkhy7PQ";
		final String PREFIX = "--";
		final String LINE_END = "\r\n";
		final String MULTIPART_FROM_DATA = "multipart/form-data";
		HttpURLConnection conn = null;
		// Stays empty unless a 200 response has a body; an empty value leads to the generic -1
		// failure at the end.
		String stringResult = "";
		/*
		 * 检查请求参数
		 */
		if (sUrl == null || "".equals(sUrl) || (params == null && files == null)) {
			// 参数无效
			listener.failed(null, new NullPointerException());
		} else {

			try {
				// 请求服务器地址
				URL reqUrl = new URL(sUrl);
				// 创建连接
				conn = (HttpURLConnection) reqUrl.openConnection();
				// Output must be enabled before getOutputStream is called, because the request
				// body is streamed through it.
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				// Connect and read each time out after ten seconds; either surfaces as
				// SocketTimeoutException and is reported with status 999.
				conn.setConnectTimeout(10 * 1000);
				conn.setReadTimeout(10000);
				conn.setRequestMethod("POST");

				// The boundary in this header must match the one written between parts, or the
				// body cannot be split into parts.
				conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + ";boundary=" + BOUNDARY);
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("User-Agent", "zyb");

				// The same listener doubles as the progress callback, which requires
				// ProcessListener to be an IOBufferListener; every body byte goes through this
				// wrapper.
				CountingOutputStream dos = new CountingOutputStream(new DataOutputStream(conn.getOutputStream()), listener);

				// 设置请求内容
				StringBuilder sb = new StringBuilder();

				// 遍历字段
				if (params != null) {
					Iterator<Entry<String, String>> it = params.entrySet().iterator();
					while (it.hasNext()) {
						Entry<String, String> entry = it.next();
						sb.append(PREFIX);
						sb.append(BOUNDARY);
						sb.append(LINE_END);
						// Each field becomes a part: a boundary line, a disposition naming the
						// key, text headers, a blank line, then the value and a line end. All
						// fields are gathered in sb before anything is sent.
						sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
						sb.append("Content-Type: text/plain; charset=UTF-8" + LINE_END);
						sb.append("Content-Transfer-Encoding: 8bit" + LINE_END);
						sb.append(LINE_END);
						sb.append(entry.getValue());
						sb.append(LINE_END);

					}
				}

				// Text parts are measured from the finished buffer, while file parts are measured
				// from header lengths plus File.length, so the total is known before any file is
				// opened.
				int totalSize = sb.toString().getBytes().length;

				// 遍历上传文件
				if (files != null) {
					Iterator<Entry<String, String>> it = files.entrySet().iterator();
					while (it.hasNext()) {
						Entry<String, String> entry = it.next();

						File f = new File(entry.getValue());
						totalSize += f.length();
						totalSize += PREFIX.getBytes().length;
						totalSize += BOUNDARY.getBytes().length;
						// Each file part has three line ends: after the boundary, the blank line
						// before the data, and the one written after the file bytes.
						totalSize += LINE_END.getBytes().length * 3;
						totalSize += ("Content-Disposition: form-data; name=\"" + entry.getKey() + "\";filename=" + entry.getValue() + LINE_END).getBytes().length;
						totalSize += ("Content-Type: application/octet-stream; charset=UTF-8" + LINE_END).getBytes().length;
					}
				}

				// 添加总结尾巴
				totalSize += (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes().length;

				// 设置总体长度
				dos.setLength(totalSize);

				// FilterOutputStream.write(byte[]) calls the overridden three-argument write, so
				// progress is reported once per array rather than once per byte.
				dos.write(sb.toString().getBytes());
				InputStream is = null;

				// 设置文件上传内容
				if (files != null) {
					Iterator<Entry<String, String>> it = files.entrySet().iterator();
					while (it.hasNext()) {
						Entry<String, String> entry = it.next();

						StringBuilder sb1 = new StringBuilder();
						sb1.append(PREFIX);
						sb1.append(BOUNDARY);
						sb1.append(LINE_END);

						// The filename sent is the full local path from the map, not just its last
						// segment.
						sb1.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\";filename=" + entry.getValue() + LINE_END);

						sb1.append("Content-Type: application/octet-stream; charset=UTF-8" + LINE_END);

						sb1.append(LINE_END);

						dos.write(sb1.toString().getBytes());
						try {
							is = new FileInputStream(new File(entry.getValue()));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						// Files are copied in 1024-byte chunks, so a 3000-byte file adds 1024,
						// 1024 and 952 bytes to the progress count.
						byte[] bytes = new byte[1024];
						int len = 0;

						try {
							while ((len = is.read(bytes)) != -1) {
								dos.write(bytes, 0, len);

							}
						} finally {
							// The file stream is closed even when reading or writing fails, before
							// the exception reaches the outer handlers.
							is.close();
						}
						dos.write(LINE_END.getBytes());

					}
				}
				// 结束请求
				dos.write((PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes());

				dos.flush();
				// Closing the wrapper flushes and closes the connection's output stream, which
				// finishes the request body before the response is read.
				dos.close();
				// 获取响应
				conn.connect();
				// Only 200 counts as success; any other code, including other 2xx codes, is passed
				// to failed with that status.
				int res = conn.getResponseCode();
				if (res == 200) {
					InputStream is1 = conn.getInputStream();
					if (is1 != null) {
						ByteArrayOutputStream outStream = new ByteArrayOutputStream();
						byte[] bytes = new byte[1024];
						int len = 0;
						while ((len = is1.read(bytes)) != -1) {
							outStream.write(bytes, 0, len);
						}
						byte[] data = outStream.toByteArray();// 获取字节数组
						// The body is decoded as UTF-8 whatever charset the server declares.
						stringResult = new String(data, "UTF-8");
						is1.close();
					}

					// 检查返回值
					if (!TextUtils.isEmpty(stringResult)) {
						StringBuilder sb1 = new StringBuilder();
						sb1.append(stringResult);
						listener.finished(null, sb1.toString());
						// Returning here still runs the finally block, so the connection is
						// disconnected on success too.
						return;
					}
				} else {
					ResponseError re = new ResponseError();
					re.setStatus(res);
					re.setMessage("服务器错误");
					listener.failed(null, new RemoteException(re));
					return;
				}

			} catch (SocketTimeoutException e) {
				// 服务器超时
				ResponseError re = new ResponseError();
				re.setStatus(999);
				re.setMessage("请求服务器超时");
				listener.failed(null, new RemoteException(re));
				return;
			} catch (UnknownHostException e) {
				// 连接服务器失败
				ResponseError re = new ResponseError();
				re.setStatus(998);
				re.setMessage("访问服务器失败，请检查网络");
				listener.failed(null, new RemoteException(re));
				return;
			} catch (HttpHostConnectException e) {
				// 连接服务器失败
				ResponseError re = new ResponseError();
				re.setStatus(997);
				re.setMessage("访问服务器失败，请检查网络");
				listener.failed(null, new RemoteException(re));
				return;
			} catch (Exception e) {
				// Any other exception, such as an I/O error while writing, is only logged and
				// falls through to the -1 failure below.
				e.printStackTrace();
			} finally {
				if (conn != null)
					conn.disconnect();
			}

			// 未知异常或返回内容为空
			ResponseError re = new ResponseError();
			// Reached after a 200 with an empty body or after an exception caught by the generic
			// handler.
			re.setStatus(-1);
			re.setMessage("暂时不能提交");
			listener.failed(null, new RemoteException(re));
		}
	}

	/**
	 * 操作流的监听，以便提供进度。
	 * 
	 */
	public static class CountingOutputStream extends FilterOutputStream {

		private final IOBufferListener listener;
		/**
		 * Running count of bytes passed to out; it is never reset, so one instance serves one
		 * request.
		 */
		private long transferred;
		/**
		 * Total reported alongside the count; it stays 0 until setLength is called.
		 */
		private long length = 0;

		public CountingOutputStream(final OutputStream out, final IOBufferListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		public void setLength(long length) {
			this.length = length;
		}

		/**
		 * @see java.io.FilterOutputStream#write(byte[], int, int)
		 */
		@Override
		public void write(final byte[] b, final int off, final int len) throws IOException {
			// Writes to out directly because FilterOutputStream's version loops through
			// write(int), which here would count each byte and then add len again.
			out.write(b, off, len);
			this.transferred += len;
			if (this.listener != null)
				this.listener.upBufferd(null, this.transferred, length);
		}

		/**
		 * @see java.io.FilterOutputStream#write(int)
		 */
		@Override
		public void write(final int b) throws IOException {
			out.write(b);
			this.transferred++;
			if (this.listener != null)
				this.listener.upBufferd(null, this.transferred, length);
		}

	}

}
