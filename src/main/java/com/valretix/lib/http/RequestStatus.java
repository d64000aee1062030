/*
 * Result of one send in RequestExecutor: the SocketTimeoutException case sets only timeout, every
 * other error sets only failed, and error keeps the exception.
 */
package com.valretix.lib.http;

import org.apache.http.Header;

import java.io.InputStream;

/**
 * 一次HTTP请求的结果: 状态码, 超时/失败标记, 响应流和响应头
 */
public class RequestStatus {
	public String method;
	public String url;
	public int statusCode;
	public boolean timeout;
	public boolean failed;
	public Throwable error;
	public InputStream inputStream;
	public Header[] headers;

	/**
	 * Reports the method, a space, and then the url.
	 */
	public String getRequestInfo() {
		return method + " " + url;
	}
}
