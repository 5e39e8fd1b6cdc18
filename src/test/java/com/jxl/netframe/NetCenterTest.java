/*
 * Sends NetCenter requests to a local JDK HttpServer and records what a
 * CompressAsyncHttpResponseHandler subclass is told. The tests check that configured headers and
 * form-encoded parameters go out. They check that a parser error, an HTTP 500, a refused
 * connection and a shut-down service all end in cOnFailed. They check that the service starts
 * again after shutDown, and that a cancelled request ends with neither a result nor an error.
 * Every answer is awaited by idling the main looper, where the callbacks run.
 */
package com.jxl.netframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalnebex.callteacher.activity.CompressAsyncHttpResponseHandler;
import com.dalnebex.callteacher.datastructure.Balance;
import com.dalnebex.callteacher.parser.BalanceParser;
import com.dalnebex.callteacher.parser.RemoteException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetCenterTest {

	/**
	 * A new server for each test, on a free port chosen at bind time.
	 */
	private HttpServer server;
	private String base;
	/**
	 * Filled on the server's threads under the lock of seen. Entry i is the i-th request received.
	 */
	private final List<HttpExchange> seen = new ArrayList<HttpExchange>();
	private final List<String> bodies = new ArrayList<String>();

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system choose a free port; base is built from the real one at startup.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				InputStream in = ex.getRequestBody();
				// The whole body is read before the reply, so a POST body can be compared as the
				// server got it.
				String body = new String(in.readAllBytes(), "UTF-8");
				synchronized (seen) {
					seen.add(ex);
					bodies.add(body);
				}
				String path = ex.getRequestURI().getPath();
				// /slow waits 300 ms before answering, which leaves time for a cancel to land
				// first.
				if (path.startsWith("/slow")) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
				}
				// /broken answers 500 with the usual balance body. /refused answers 200 with a
				// status and message body, which the parser turns into a RemoteException. Every
				// other path gets a total balance of 7.
				int code = path.startsWith("/broken") ? 500 : 200;
				byte[] out = (path.startsWith("/refused") ? "{\"status\":204,\"message\":\"bad password\"}"
						: "{\"points\":{\"totalBalance\":7}}").getBytes("UTF-8");
				ex.sendResponseHeaders(code, out.length);
				OutputStream os = ex.getResponseBody();
				os.write(out);
				os.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Each test starts with a running service; @After shuts it down again.
		NetCenter.getInstance().startService();
	}

	@After
	public void stopServer() {
		NetCenter.getInstance().shutDown();
		server.stop(0);
	}

	/** Records what the app's handler is told, and on which thread. */
	private static class Result extends CompressAsyncHttpResponseHandler<Balance> {
		Balance balance;
		Exception error;
		boolean completed;
		/**
		 * Set in cOnCompleted, so await can check that completion is delivered on the main looper.
		 */
		boolean onMainThread;

		Result() {
			super(RuntimeEnvironment.getApplication());
		}

		@Override
		protected Balance cOnParser(String content) throws Exception {
			// Parse errors thrown here are expected to reach cOnFailed.
			return new BalanceParser().parse(content);
		}

		@Override
		protected void cOnFinished(RequestParameter rp, Balance b) {
			balance = b;
		}

		@Override
		protected void cOnFailed(RequestParameter rp, Exception e) {
			error = e;
		}

		@Override
		protected void cOnCompleted(RequestParameter rp) {
			completed = true;
			onMainThread = Looper.myLooper() == Looper.getMainLooper();
		}
	}

	/**
	 * Tries up to 500 rounds of 10 ms, about 5 seconds. Each round idles the main looper, because
	 * the handler's callbacks are posted there and run only when it is idled.
	 */
	private static Result await(Result r) throws InterruptedException {
		for (int i = 0; i < 500 && !r.completed; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no answer", r.completed);
		assertTrue(r.onMainThread);
		return r;
	}

	@Test
	public void requestsCarryConfiguredHeadersAndParameters() throws Exception {
		NetCenter nc = NetCenter.getInstance();
		nc.configHead("app-name", "CallTeacher");
		nc.configHead("Authorization", "Bearer t1");
		// A null value leaves the header out of the request entirely, as the assertion on
		// device-number shows.
		nc.configHead("device-number", null);

		RequestParameter rp = RequestParameter.build(base + "/dalnebex/user/balance");
		rp.put("username", "li lei");
		Result r = new Result();
		nc.get(rp, r);
		assertEquals(7, await(r).balance.getTotal());
		HttpExchange ex = seen.get(0);
		assertEquals("GET", ex.getRequestMethod());
		// The space in the value is sent as a plus in the query.
		assertEquals("username=li+lei", ex.getRequestURI().getRawQuery());
		assertEquals("CallTeacher", ex.getRequestHeaders().getFirst("app-name"));
		assertEquals("Bearer t1", ex.getRequestHeaders().getFirst("Authorization"));
		assertNull(ex.getRequestHeaders().getFirst("device-number"));

		RequestParameter post = RequestParameter.build(base + "/student/feedback");
		post.put("content", "a&b");
		post.put("type", "dayiwang");
		Result p = new Result();
		nc.post(post, p);
		await(p);
		assertEquals("POST", seen.get(1).getRequestMethod());
		assertEquals("Bearer t1", seen.get(1).getRequestHeaders().getFirst("Authorization"));
		// The ampersand is percent-encoded, and the parameters appear in the order they were put.
		assertEquals("content=a%26b&type=dayiwang", bodies.get(1));
	}

	@Test
	public void parserErrorsAndBadStatusesEndInOnFailed() throws Exception {
		Result refused = new Result();
		NetCenter.getInstance().get(RequestParameter.build(base + "/refused"), refused);
		// The message comes from the JSON body, not from the HTTP status, which is 200.
		assertEquals("bad password", await(refused).error.getMessage());
		assertTrue(refused.error instanceof RemoteException);
		assertNull(refused.balance);

		Result broken = new Result();
		NetCenter.getInstance().get(RequestParameter.build(base + "/broken"), broken);
		// The 500 status surfaces as an IOException in cOnFailed.
		assertTrue(await(broken).error instanceof IOException);

		int port = server.getAddress().getPort();
		// Stopping the server makes its port refuse connections, which gives the connect error
		// below.
		server.stop(0);
		Result down = new Result();
		NetCenter.getInstance().get(RequestParameter.build("http://127.0.0.1:" + port + "/x"), down);
		assertTrue(await(down).error instanceof HttpHostConnectException);
	}

	@Test
	public void serviceStartsAgainAfterShutDownAndCancelEndsQuietly() throws Exception {
		// After shutDown, a request does not throw to the caller; it ends in cOnFailed with an
		// IllegalStateException.
		NetCenter.getInstance().shutDown();
		Result stopped = new Result();
		NetCenter.getInstance().get(RequestParameter.build(base + "/a"), stopped);
		assertTrue(await(stopped).error instanceof IllegalStateException);

		NetCenter.getInstance().startService();
		Result again = new Result();
		NetCenter.getInstance().get(RequestParameter.build(base + "/a"), again);
		assertEquals(7, await(again).balance.getTotal());

		RequestParameter slow = RequestParameter.build(base + "/slow");
		// The id given here is what cancel matches on.
		slow.setId(42);
		Result canceled = new Result();
		NetCenter.getInstance().get(slow, canceled);
		NetCenter.getInstance().cancel(42);
		// Even a cancelled request completes, so await still returns.
		await(canceled);
		// Waits past the 300 ms server delay and idles again, so a late answer would have had the
		// chance to reach the handler.
		Thread.sleep(400);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(canceled.balance);
		assertNull(canceled.error);
	}
}
