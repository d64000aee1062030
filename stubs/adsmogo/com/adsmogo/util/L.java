/*
 * STAND-IN for the AdsMogo mediation SDK, which loads the adapters in com.adsmogo.adapters.sdk and
 * can't be had here. Only the members the adapters use, written from their callers; not the real SDK.
 */
package com.adsmogo.util;

import android.util.Log;

/**
 * The host's log.
 */
public final class L {
	private L() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d_developer(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
