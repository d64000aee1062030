/*
 * Decides how many times, and for which request status, a failed request is retried.
 */
package com.valretix.lib.net;

import com.valretix.lib.http.RequestStatus;

/**
 * 请求失败后的重试策略
 */
public interface RetryPolicy {
	public int getRetryCount();

	public boolean shouldRetry(RequestStatus status);
}
