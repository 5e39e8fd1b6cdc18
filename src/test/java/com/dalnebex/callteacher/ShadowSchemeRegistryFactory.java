package com.dalnebex.callteacher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.HttpInetSocketAddress;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part (a stand-in of the device's own Apache HTTP client for https). On a device the app's
 * DefaultHttpClient and its https socket factory come from one library. Under Robolectric,
 * android-all brings its own older org.apache.http.conn.ssl.SSLSocketFactory, which the sandbox
 * loads in place of httpclient's, and which httpclient's connection operator cannot call. This
 * shadow of the default scheme registry gives https a socket factory of the JDK's TLS (trust
 * store and host name checked) instead; http keeps httpclient's plain factory.
 */
@Implements(className = "org.apache.http.impl.conn.SchemeRegistryFactory")
public class ShadowSchemeRegistryFactory {

	@Implementation
	public static SchemeRegistry createDefault() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", 443, new Tls()));
		return registry;
	}

	static final class Tls implements SchemeLayeredSocketFactory {

		@Override
		public Socket createSocket(HttpParams params) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(Socket sock, InetSocketAddress remote, InetSocketAddress local,
				HttpParams params) throws IOException {
			Socket s = sock != null ? sock : new Socket();
			if (local != null) {
				s.bind(local);
			}
			s.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
			s.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			String host = remote instanceof HttpInetSocketAddress
					? ((HttpInetSocketAddress) remote).getHttpHost().getHostName() : remote.getHostName();
			return createLayeredSocket(s, host, remote.getPort(), params);
		}

		@Override
		public Socket createLayeredSocket(Socket s, String host, int port, HttpParams params) throws IOException {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, host, port, true);
			SSLParameters p = ssl.getSSLParameters();
			p.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(p);
			ssl.startHandshake();
			return ssl;
		}

		@Override
		public boolean isSecure(Socket sock) {
			return true;
		}
	}
}
