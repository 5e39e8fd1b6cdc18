/*
 * Replacement of the private HTTP library com.jxl.netframe (not published anywhere), written from
 * the app's calls. Requests run on worker threads over HttpURLConnection and carry the headers set
 * with configHead; their outcome reaches the listener on the main thread. startService works
 * again after shutDown.
 */
package com.jxl.netframe;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.conn.HttpHostConnectException;

public class NetCenter {

	private static final String BOUNDARY = "netframe7d3a91c0b5e24f68";
	private static NetCenter instance;

	private final Map<String, String> headers = new ConcurrentHashMap<String, String>();
	private final List<Call> calls = new CopyOnWriteArrayList<Call>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ExecutorService workers;

	public static synchronized NetCenter getInstance() {
		if (instance == null) {
			instance = new NetCenter();
		}
		return instance;
	}

	public synchronized void startService() {
		if (workers == null) {
			workers = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "netframe");
					t.setDaemon(true);
					return t;
				}
			});
		}
	}

	/** Stops the workers; requests still running are dropped without a callback. */
	public synchronized void shutDown() {
		for (Call call : calls) {
			call.done.set(true);
		}
		calls.clear();
		if (workers != null) {
			workers.shutdownNow();
			workers = null;
		}
	}

	/** Sent on every later request; a null value is not set. */
	public void configHead(String name, String value) {
		if (value != null) {
			headers.put(name, value);
		}
	}

	public void get(RequestParameter rp, ProcessListener listener) {
		submit(new Call("GET", rp, listener));
	}

	public void post(RequestParameter rp, ProcessListener listener) {
		submit(new Call("POST", rp, listener));
	}

	public void put(RequestParameter rp, ProcessListener listener) {
		submit(new Call("PUT", rp, listener));
	}

	/** Every running request with this id ends in canceled instead of its result. */
	public void cancel(int id) {
		for (final Call call : calls) {
			if (call.rp.getId() == id && call.done.compareAndSet(false, true)) {
				calls.remove(call);
				HttpURLConnection conn = call.conn;
				if (conn != null) {
					conn.disconnect();
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						call.listener.canceled(call.rp);
					}
				});
			}
		}
	}

	private synchronized void submit(Call call) {
		calls.add(call);
		if (workers == null) {
			call.end(null, new IllegalStateException("server not start"));
		} else {
			workers.execute(call);
		}
	}

	private String execute(Call call) throws IOException {
		RequestParameter rp = call.rp;
		String query = encode(rp.getParams());
		boolean hasBody = !"GET".equals(call.method);
		String url = rp.getUrl();
		if (!hasBody && query.length() > 0) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		URL target = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) target.openConnection();
		call.conn = conn;
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod(call.method);
			for (Map.Entry<String, String> h : headers.entrySet()) {
				conn.setRequestProperty(h.getKey(), h.getValue());
			}
			if (hasBody) {
				conn.setDoOutput(true);
				writeBody(conn, rp, query);
			}
			int code = conn.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + url);
			}
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} catch (ConnectException e) {
			throw new HttpHostConnectException(e, new HttpHost(target.getHost(), target.getPort(), target.getProtocol()));
		} finally {
			conn.disconnect();
		}
	}

	private void writeBody(HttpURLConnection conn, RequestParameter rp, String query) throws IOException {
		HttpEntity entity = rp.getEntity();
		if (!rp.getFiles().isEmpty()) {
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			for (Map.Entry<String, String> p : rp.getParams().entrySet()) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + p.getKey()
						+ "\"\r\n\r\n" + p.getValue() + "\r\n").getBytes("UTF-8"));
			}
			for (Map.Entry<String, File> f : rp.getFiles().entrySet()) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + f.getKey()
						+ "\"; filename=\"" + f.getValue().getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				InputStream in = new FileInputStream(f.getValue());
				try {
					out.write(readAll(in));
				} finally {
					in.close();
				}
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();
		} else if (entity != null) {
			if (entity.getContentType() != null) {
				conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
			}
			OutputStream out = conn.getOutputStream();
			entity.writeTo(out);
			out.close();
		} else {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(query.getBytes("UTF-8"));
			out.close();
		}
	}

	private static String encode(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> p : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=');
			if (p.getValue() != null) {
				sb.append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private final class Call implements Runnable {
		final String method;
		final RequestParameter rp;
		final ProcessListener listener;
		final AtomicBoolean done = new AtomicBoolean();
		volatile HttpURLConnection conn;

		Call(String method, RequestParameter rp, ProcessListener listener) {
			this.method = method;
			this.rp = rp;
			this.listener = listener;
		}

		@Override
		public void run() {
			try {
				end(execute(this), null);
			} catch (Exception e) {
				end(null, e);
			}
		}

		/** Delivers the outcome on the main thread unless the call was canceled or dropped. */
		void end(final String body, final Exception e) {
			if (!done.compareAndSet(false, true)) {
				return;
			}
			calls.remove(this);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (e == null) {
						listener.finished(rp, body);
					} else {
						listener.failed(rp, e);
					}
				}
			});
		}
	}
}
