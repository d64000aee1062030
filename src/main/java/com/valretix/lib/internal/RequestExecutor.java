/*
 * The request overloads queue work on a shared pool of three threads, while requestSync runs on
 * the caller's thread. Both go through execute, which sends once, sends again while a RetryPolicy
 * allows, and hands the last RequestStatus to ResponseParser. send never throws: errors become
 * flags on the status, and the parser turns that status into an object or a ServerError.
 * fetchString skips parsing and writes the body to a file.
 */
package com.valretix.lib.internal;

import com.valretix.lib.http.RequestStatus;
import com.valretix.lib.net.RetryPolicy;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP请求执行: 参数1为请求方法, 参数2为地址. GET的参数拼在地址后, POST发送JSONArray文本.
 * 异步请求在工作线程执行并回调, 同步请求返回解析后的对象或ServerError.
 */
public final class RequestExecutor {
	private static final int CONNECT_TIMEOUT = 20 * 1000;

	private static final int READ_TIMEOUT = 15 * 1000;

	/**
	 * At most three requests run at once; more wait in the queue, and the pool is shared by every
	 * caller.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	private RequestExecutor() {
	}

	public static void request(String method, String url, HashMap<String, Object> params, int limit, Class<?> clazz,
			String ua, ResponseCallback cb) {
		enqueue(method, url, params, null, limit, clazz, ua, null, cb);
	}

	public static void request(String method, String url, HashMap<String, Object> params, int limit, Type type,
			String ua, ResponseCallback cb) {
		enqueue(method, url, params, null, limit, type, ua, null, cb);
	}

	public static void request(String method, String url, HashMap<String, Object> params, int limit, Class<?> clazz,
			String ua, boolean flag, RetryPolicy policy, ResponseCallback cb) {
		enqueue(method, url, params, null, limit, clazz, ua, policy, cb);
	}

	public static void request(String method, String url, JSONArray array, int limit, Class<?> clazz, String ua,
			ResponseCallback cb) {
		enqueue(method, url, null, array, limit, clazz, ua, null, cb);
	}

	public static Object requestSync(String method, String url, HashMap<String, Object> params, int limit,
			Class<?> clazz, String ua) {
		return execute(method, url, params, null, limit, clazz, ua, null);
	}

	public static Object requestSync(String method, String url, HashMap<String, Object> params, int limit, Type type,
			String ua) {
		return execute(method, url, params, null, limit, type, ua, null);
	}

	public static Object requestSync(String method, String url, JSONArray array, int limit, Class<?> clazz,
			String ua) {
		return execute(method, url, null, array, limit, clazz, ua, null);
	}

	/**
	 * GET url and save the body to filePath; returns the path, or null when nothing was saved.
	 */
	public static Object fetchString(String url, String filePath) {
		// A limit of 0 turns the size check off, and no User-Agent is sent.
		return new ResponseParser(send("GET", url, null, null, 0, null)).saveToFile(filePath);
	}

	private static void enqueue(final String method, final String url, final HashMap<String, Object> params,
			final JSONArray array, final int limit, final Object target, final String ua, final RetryPolicy policy,
			final ResponseCallback cb) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// This runs on a pool thread, so the callback is also called there, not on the
				// main thread.
				Object r = execute(method, url, params, array, limit, target, ua, policy);
				if (cb == null) {
					return;
				}
				// Only a ServerError goes to onError; any other result, null included, goes to
				// onSuccess.
				if (r instanceof ServerError) {
					cb.onError((ServerError) r);
				} else {
					cb.onSuccess(r);
				}
			}
		});
	}

	/**
	 * target is a Class or a Type for ResponseParser.
	 */
	private static Object execute(String method, String url, HashMap<String, Object> params, JSONArray array,
			int limit, Object target, String ua, RetryPolicy policy) {
		RequestStatus status = send(method, url, params, array, limit, ua);
		// With a retry count of 2 and shouldRetry true each time, that is three sends in all; the
		// loop stops at the first status shouldRetry rejects.
		for (int i = 0; policy != null && i < policy.getRetryCount() && policy.shouldRetry(status); i++) {
			status = send(method, url, params, array, limit, ua);
		}
		ResponseParser parser = new ResponseParser(status);
		// The Class check must come first: a Class is also a Type, and this picks the parse(Class)
		// overload for it.
		if (target instanceof Class) {
			return parser.parse((Class<?>) target);
		}
		return parser.parse((Type) target);
	}

	private static RequestStatus send(String method, String url, HashMap<String, Object> params, JSONArray array,
			int limit, String ua) {
		RequestStatus status = new RequestStatus();
		status.method = method;
		status.url = url;
		try {
			String query = encode(params);
			// Params are appended to the URL for any method, POST included: "/p?a=1" with b=2
			// becomes "/p?a=1&b=2".
			if (query.length() > 0) {
				url += (url.indexOf('?') < 0 ? "?" : "&") + query;
				// Updated so getRequestInfo shows the URL with its query.
				status.url = url;
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if (ua != null) {
				conn.setRequestProperty("User-Agent", ua);
			}
			if (array != null) {
				// The JSON array is sent as UTF-8 bytes with a matching Content-Type.
				byte[] body = array.toString().getBytes("utf-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// getResponseCode sends the request and reads the status line, so timeouts and
			// connection errors are thrown from here.
			status.statusCode = conn.getResponseCode();
			// Only a declared Content-Length is checked; an unknown length of -1 passes.
			if (limit > 0 && conn.getContentLength() > limit) {
				throw new IOException("Response larger than " + limit + " bytes");
			}
			status.headers = toHeaders(conn.getHeaderFields());
			// Codes of 400 and above use the error stream, because getInputStream throws for them;
			// the error stream can be null.
			status.inputStream = status.statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
		} catch (SocketTimeoutException e) {
			// This catch comes before the general one, so a timeout sets only timeout and not
			// failed.
			status.timeout = true;
			status.error = e;
		} catch (Exception e) {
			status.failed = true;
			status.error = e;
		}
		return status;
	}

	private static String encode(HashMap<String, Object> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// A null value gives "key=" with nothing after it; HashMap has no fixed order, so
				// the order of parameters can vary.
				sb.append(URLEncoder.encode(entry.getKey(), "utf-8")).append('=');
				if (entry.getValue() != null) {
					sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "utf-8"));
				}
			}
		}
		return sb.toString();
	}

	private static Header[] toHeaders(Map<String, List<String>> fields) {
		ArrayList<Header> headers = new ArrayList<Header>();
		for (Map.Entry<String, List<String>> field : fields.entrySet()) {
			// HttpURLConnection puts the status line under a null key; it is not a header, so it
			// is skipped.
			if (field.getKey() == null) {
				continue;
			}
			for (String value : field.getValue()) {
				// A header that appears more than once gives one Header for each of its values.
				headers.add(new BasicHeader(field.getKey(), value));
			}
		}
		return headers.toArray(new Header[headers.size()]);
	}
}
