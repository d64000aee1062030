/*
 * Turns one finished HTTP request's status and body into a result object: parsed data, raw text, a
 * Bitmap or a saved file path. Failures come back as ServerError values rather than exceptions.
 * Each public method first marks the instance consumed, so one parser serves at most one public
 * call. The timeout and failure flags are checked before the status code. A 200 body is then
 * parsed with Gson, a 4xx body is read as a ServerError, and other codes become an error carrying
 * the code. Logging happens only when ConfigLoader.foundEasterEgg is set.
 */
package com.valretix.lib.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.valretix.android.ad.AdReceiverManager;
import com.google.gson.Gson;
import com.valretix.lib.http.RequestStatus;
import com.valretix.lib.config.ConfigLoader;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP响应处理
 * 
 *
 */
public final class ResponseParser {
	private static final String logTag = "ResponseWrapper";

	/**
	 * Holds the status, headers, body stream, timeout and failed flags, and error that every
	 * method reads; the stream is closed here only through closeStream, which decodeBitmap and
	 * saveToFile call.
	 */
	private RequestStatus response;

	/**
	 * False until the first public call; assertNotConsumed sets it, and every later call then
	 * throws IllegalStateException.
	 */
	private boolean consumed;

	/**
	 * These are shared mutable instances returned by reference, so changing a field on one
	 * returned error changes it for every later caller.
	 */
	public static final ServerError timeoutError = new ServerError();
	public static final ServerError ioError = new ServerError();
	public static final ServerError parseError = new ServerError();
	public static final ServerError dataError = new ServerError();
	public static final ServerError serverError = new ServerError();
	public static final ServerError hotspotError = new ServerError();
	/**
	 * All six preset errors get this same code, so only err_detail tells them apart.
	 */
	private final static int errorCode = -75124;

	static {
		timeoutError.err_code = errorCode;
		timeoutError.err_detail = "Timeout error";
		ioError.err_code = errorCode;
		ioError.err_detail = "IO error";
		parseError.err_code = errorCode;
		parseError.err_detail = "Parse JSON object error";
		dataError.err_code = errorCode;
		dataError.err_detail = "Data error";
		hotspotError.err_code = errorCode;
		hotspotError.err_detail = "Please reset your network, don't use Hot Spot like CMCC";
		serverError.err_code = errorCode;
		serverError.err_detail = "response code > 500";
	}

	/**
	 * Keeps the given response without reading it; reading starts in whichever parse, decode or
	 * save method is called first.
	 */
	public ResponseParser(RequestStatus response) {
		super();
		this.response = response;
	}

	/**
	 * Parses the JSON object with the type.
	 */
	public Object parse(Class<?> clazz) {
		// Marks the response consumed before anything is read, so a second call throws even if
		// this one returns an error.
		assertNotConsumed();

		int statusCode = response.statusCode;
		String responseJson = AdReceiverManager.readStreamWithCharset(response.inputStream, "utf-8");

		// Timeout is checked before failure and before the status code, so a timed-out request
		// returns timeoutError whatever status was recorded.
		if (response.timeout) {
			if(ConfigLoader.foundEasterEgg){
				Log.i(logTag, response.getRequestInfo()+ "---[TIMEOUT], " + statusCode+","+response.error.getMessage());
				response.error.printStackTrace();
			}
			
			return timeoutError;
		}

		if (response.failed) {
			if(ConfigLoader.foundEasterEgg){
				Log.i(logTag, response.getRequestInfo()+ "---[EXCEPTION], " + statusCode+","+response.error.getMessage());
				response.error.printStackTrace();
			}
			
			return ioError;
		}
		if(ConfigLoader.foundEasterEgg){
			Log.i(logTag, response.getRequestInfo()+ "---" + responseJson + ", " + statusCode);
		}
		// Only exactly 200 counts as success; a 204, for example, falls through to the last branch
		// and comes back as a ServerError holding the body and code.
		if (statusCode == HttpStatus.SC_OK) {
			// A null or String class skips JSON parsing and returns the body text unchanged.
			if (clazz == null || clazz.equals(String.class)) {
				return responseJson;
			}

			Gson parser = new Gson();
			Object obj = null;
			JSONObject dataObj;
			try {
				// Example: for a body of {"result":{"id":1}}, only {"id":1} is handed to Gson; a
				// body of {"id":1} has no result key and is parsed whole in the else branch.
				dataObj = new JSONObject(responseJson);
				if (dataObj.has("result")) {
					Object resultObj = dataObj.get("result");
					if (resultObj instanceof JSONObject) {
						obj = parser.fromJson(
								resultObj.toString(), clazz);
					} else if (resultObj instanceof JSONArray) {
						obj = parser.fromJson(
								resultObj.toString(), clazz);
					} else {
						return parseError;
					}
					return obj;
				} else {
					obj = parser.fromJson(responseJson, clazz);
				}
			} catch (Exception e) {
				try {
					obj = parser.fromJson(responseJson, clazz);
				} catch (Exception e2) {
					try {
						// As a last try, a JSON object with an error key becomes a ServerError
						// carrying status 200 and its msg text; a missing msg throws into the
						// catch below and ends in parseError.
						JSONObject o = new JSONObject(responseJson);
						if (o.has("error")) {
							ServerError serverError = new ServerError();
							serverError.err_code = statusCode;
							serverError.err_detail = o.getString("msg");
							return serverError;
						}
					} catch (Exception e3) {
						if(ConfigLoader.foundEasterEgg){
							Log.i(logTag, e3.getMessage());
						}
					}
					return parseError;
				}
			}

			return obj;
		} else if (statusCode >= 400 && statusCode <= 499) {
			try {
				Gson parser = new Gson();
				return parser.fromJson(responseJson, ServerError.class);
			} catch (Exception e) {
				if (ConfigLoader.foundEasterEgg) {
					e.printStackTrace();
				}
				ServerError error = new ServerError();
				if(statusCode != HttpStatus.SC_FORBIDDEN){
					error.err_detail = responseJson;
					error.err_code = statusCode;
				}else{
					error.err_detail = "网络错误";
					error.err_code = statusCode;
				}
				return error;
			}
		} else if (statusCode >= 500 && statusCode <= 600) {
			return serverError;
		} else {
			ServerError error = new ServerError();
			error.err_detail = responseJson;
			error.err_code = statusCode;
			
			return error;
		}
	}

	/**
	 * Follows the same flow as parse(Class) but gives Gson a Type, such as a generic list type.
	 * Only a null type returns the raw text, so String goes through Gson. Codes of 5xx reach the
	 * last branch with the body instead of returning serverError.
	 */
	public Object parse(Type type) {
		assertNotConsumed();

		String responseJson = AdReceiverManager.readStreamWithCharset(response.inputStream, "utf-8");
		int statusCode = response.statusCode;
		Header[] headers = response.headers;
		if (headers != null && headers.length <= 0) {
			for (Header header : headers) {
				String key = header.getName();
				if (key != null && key.equalsIgnoreCase("ServerInfo")) {
					break;
				}
			}
		}

		if (response.timeout) {
			if(ConfigLoader.foundEasterEgg){
				Log.i(logTag, response.getRequestInfo()+ "---[TIMEOUT], " + statusCode);
			}
			
			return timeoutError;
		}

		if (response.failed) {
			if(ConfigLoader.foundEasterEgg){
				Log.i(logTag, response.getRequestInfo()+ "---[EXCEPTION], " + statusCode);
				response.error.printStackTrace();
			}
			
			return ioError;
		}
		
		if(ConfigLoader.foundEasterEgg){
			Log.i(logTag, response.getRequestInfo()+ "---" + responseJson + ", " + statusCode);
		}
		
		if (statusCode == HttpStatus.SC_OK) {
			if(type == null){
				return responseJson;
			}
			
			Gson parser = new Gson();
			Object obj = null;
			JSONObject dataObj;
			try {
				dataObj = new JSONObject(responseJson);
				if (dataObj.has("result")) {
					Object resultObj = dataObj.get("result");
					if (resultObj instanceof JSONObject) {
						obj = parser.fromJson(resultObj.toString(), type);
					} else if (resultObj instanceof JSONArray) {
						obj = parser.fromJson(resultObj.toString(), type);
					} else {
						return parseError;
					}
					return obj;
				} else {
					obj = parser.fromJson(responseJson, type);
				}
			} catch (Exception e) {
				try {
					obj = parser.fromJson(responseJson, type);
				} catch (Exception e2) {
					try {
						JSONObject o = new JSONObject(responseJson);
						if (o.has("error")) {
							ServerError serverError = new ServerError();
							serverError.err_code = statusCode;
							serverError.err_detail = o.getString("msg");
							return serverError;
						}
					} catch (Exception e3) {
						if(ConfigLoader.foundEasterEgg){
							Log.i(logTag, e3.getMessage());
						}
					}
					return parseError;
				}
			}

			return obj;
		} else if (statusCode >= 400 && statusCode <= 499) {
			try {
				Gson parser = new Gson();
				return parser.fromJson(responseJson, ServerError.class);
			} catch (Exception e) {
				if (ConfigLoader.foundEasterEgg) {
					e.printStackTrace();
				}
				ServerError error = new ServerError();
				if(statusCode != HttpStatus.SC_FORBIDDEN){
					error.err_detail = responseJson;
					error.err_code = statusCode;
				}else{
					error.err_detail = "网络错误";
					error.err_code = statusCode;
				}
				return error;
			}
		} else {
			ServerError error = new ServerError();
			error.err_detail = responseJson;
			error.err_code = statusCode;
			return error;
		}
	}

	/**
	 * Decodes straight from the stream without reading it as text; a 200 response that
	 * BitmapFactory cannot decode gives a ServerError with code 200, so callers must check the
	 * result's type.
	 */
	public Object decodeBitmap() {
		assertNotConsumed();
		int statusCode = response.statusCode;
		if (response.timeout) {
			if(ConfigLoader.foundEasterEgg){
				Log.i(logTag, response.getRequestInfo()+ "---[TIMEOUT], " + statusCode);
			}
			return timeoutError;
		}

		if (response.failed) {
			if(ConfigLoader.foundEasterEgg){
				Log.i(logTag, response.getRequestInfo()+ "---[EXCEPTION], " + statusCode);
			}
			return ioError;
		}

		if (statusCode == HttpStatus.SC_OK) {
			Bitmap bitmap = BitmapFactory.decodeStream(response.inputStream);
			if (bitmap != null) {
				closeStream();
				return bitmap;
			} else {
				closeStream();
				ServerError error = new ServerError();
				error.err_code = statusCode;
				error.err_detail = "Decode bitmap error";
				return error;

			}
		} else {
			closeStream();
			ServerError error = new ServerError();
			error.err_code = statusCode;
			error.err_detail = "Decode bitmap error";
			return error;

		}
	}

	/**
	 * Returns filePath after copying a 200 body to it. It returns null on timeout, failure, a
	 * non-200 status or any copy exception, so null is the only failure signal.
	 */
	public String saveToFile(String filePath) {
		assertNotConsumed();
		int statusCode = response.statusCode;
		if (response.timeout) {
			if(ConfigLoader.foundEasterEgg){
				Log.i(logTag, response.getRequestInfo()+ "---[TIMEOUT], " + statusCode);
			}
			return null;
		}

		if (response.failed) {
			if(ConfigLoader.foundEasterEgg){
				Log.i(logTag, response.getRequestInfo()+ "---[EXCEPTION], " + statusCode);
			}
			return null;
		}

		if (statusCode == HttpStatus.SC_OK) {
			try {
				// FileOutputStream creates the file, or truncates an existing one, before any
				// bytes are copied.
				AdReceiverManager.copyStream(response.inputStream, new FileOutputStream(
						filePath));
				closeStream();
			} catch (Exception e) {
				closeStream();
				return null;
			}
		} else {
			closeStream();
			return null;
		}
		return filePath;
	}

	private void assertNotConsumed() {
		if (consumed) {
			throw new IllegalStateException("The response has been consumed.");
		}
		consumed = true;
	}

	/**
	 * Close failures are ignored, so cleanup never replaces the result being returned.
	 */
	private void closeStream() {
		InputStream in = response.inputStream;
		try {
			if (in != null) {
				in.close();
			}
		} catch (Exception e) {
		}
	}
}
