/*
 * Callback with two outcomes: a result object on success, or a ServerError.
 */
package com.valretix.lib.internal;

public interface ResponseCallback {
	public void onSuccess(Object data);

	public void onError(ServerError error);
}
