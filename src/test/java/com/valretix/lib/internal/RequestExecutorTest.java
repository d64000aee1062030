/*
 * Tests RequestExecutor against an in-process HttpServer on a free loopback port, started before
 * and stopped after each test. One handler serves four behaviours by path. /echo reflects the
 * method, raw query, User-Agent and body, and /wrapped answers inside a result object. /flaky
 * fails twice with 503 and then succeeds, and any other path gets a 404 error body. The tests
 * cover GET and POST encoding, unwrapping and error parsing, and retries ending in an asynchronous
 * callback.
 */
package com.valretix.lib.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valretix.android.ad.bean.Domain;
import com.valretix.lib.http.RequestStatus;
import com.valretix.lib.net.RetryPolicy;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RequestExecutorTest {
	private HttpServer server;
	private String base;
	/**
	 * JUnit makes a new instance per test, so this starts at 0 each time.
	 */
	private int flakyCalls;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port; base is read from the bound address
		// afterwards.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				String path = ex.getRequestURI().getPath();
				int status = 200;
				String body;
				if (path.equals("/echo")) {
					body = ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
							+ ex.getRequestHeaders().getFirst("User-Agent") + " " + read(ex.getRequestBody());
				} else if (path.equals("/wrapped")) {
					body = "{\"result\":{\"api_url\":\"http://a/\",\"expired_interval\":7}}";
				} else if (path.equals("/flaky") && ++flakyCalls < 3) {
					status = 503;
					body = "busy";
				} else if (path.equals("/flaky")) {
					body = "{\"api_url\":\"third try\"}";
				} else {
					status = 404;
					body = "{\"err_code\":404,\"err_detail\":\"no such ad\"}";
				}
				byte[] bytes = body.getBytes("utf-8");
				ex.sendResponseHeaders(status, bytes.length);
				OutputStream out = ex.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// Ends at end of stream, when read returns -1.
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return out.toString("utf-8");
	}

	@Test
	public void getSendsQueryAndAgentAndPostSendsTheArray() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appkey", "a b");
		Object get = RequestExecutor.requestSync("GET", base + "/echo", params, 0, String.class, "demo-agent");
		// The space in "a b" arrives encoded as '+', and the trailing space is the empty GET body.
		assertEquals("GET appkey=a+b demo-agent ", get);
		Object post = RequestExecutor.requestSync("POST", base + "/echo", new JSONArray().put(17), 0, String.class, null);
		// A POST carries no query string, so getRawQuery prints "null". Only the ends are checked
		// because the middle holds whatever User-Agent the executor sends when given null.
		assertTrue(((String) post).startsWith("POST null ") && ((String) post).endsWith(" [17]"));
	}

	@Test
	public void parsesResultWrapperAndClientErrors() {
		// The cast picks the HashMap overload, since a bare null would also fit the JSONArray one.
		Domain domain = (Domain) RequestExecutor.requestSync("GET", base + "/wrapped", (HashMap<String, Object>) null, 0, Domain.class, null);
		// 7 sits inside the result object, so this shows the wrapper was removed before binding to
		// Domain.
		assertEquals(7, domain.expired_interval);
		// A 404 yields a ServerError in place of the requested Domain, which is why the return
		// type is Object.
		ServerError error = (ServerError) RequestExecutor.requestSync("GET", base + "/missing", (HashMap<String, Object>) null, 0, Domain.class, null);
		assertEquals(404, error.err_code);
		assertEquals("no such ad", error.err_detail);
	}

	@Test
	public void retriesWhileThePolicyAsksThenCallsBack() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final Object[] got = new Object[1];
		RequestExecutor.request("GET", base + "/flaky", (HashMap<String, Object>) null, 0, Domain.class, null, false, new RetryPolicy() {
			@Override
			public int getRetryCount() {
				// Two retries after the first attempt give three calls, and the third is the one
				// /flaky answers with success.
				return 2;
			}

			@Override
			public boolean shouldRetry(RequestStatus status) {
				// Only 5xx statuses are retried, so the 503 answers qualify.
				return status.statusCode >= 500;
			}
		}, new ResponseCallback() {
			@Override
			public void onSuccess(Object data) {
				got[0] = data;
				done.countDown();
			}

			@Override
			public void onError(ServerError error) {
				got[0] = error;
				done.countDown();
			}
		});
		// await returns false after 10 s, so a callback that never comes fails the test instead of
		// hanging it.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals("third try", ((Domain) got[0]).api_url);
		// Exactly 3: the executor sent no further request after the success.
		assertEquals(3, flakyCalls);
	}
}
