/*
 * Builds, once at class load, a single Apache HttpClient over a thread-safe pooled connection
 * manager and hands every request to it, so all callers share its pool, timeouts and UTF-8
 * charset.
 */
package com.dalnebex.answeronline.android.utils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * One HTTP client shared by every thread of the app (the poller runs two).
 */
@SuppressWarnings("deprecation")
public class HttpManager {

	private static final DefaultHttpClient client;

	static {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		// Connecting and waiting for data each give up after 20 s with an IOException.
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		// Waiting for a free pooled connection fails after 20 s instead of blocking for ever.
		ConnManagerParams.setTimeout(params, 20000);
		// Up to 10 connections to one host at once; an eleventh request waits for a free one,
		// bounded by the pool timeout above.
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));
		SchemeRegistry schemes = new SchemeRegistry();
		// Default ports; https uses the library's default SSL socket factory.
		schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
	}

	/**
	 * The caller must consume the response entity, or its connection stays taken from the pool.
	 */
	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}
}
