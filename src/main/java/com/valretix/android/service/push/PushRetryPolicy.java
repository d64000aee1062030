package com.valretix.android.service.push;

import com.valretix.lib.http.RequestStatus;
import com.valretix.lib.net.RetryPolicy;

final class PushRetryPolicy implements
		RetryPolicy {

	private PushManager manager;

	PushRetryPolicy(PushManager manager) {
		this.manager = manager;
	}

	@Override
	public int getRetryCount() {
		return 2;
	}

	@Override
	public boolean shouldRetry(RequestStatus status) {
		if (status.timeout || status.failed || status.statusCode >= 500) {
			return true;
		}
		return false;
	}

}
