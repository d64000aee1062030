/*
 * STAND-IN for the AdsMogo mediation SDK, which loads the adapters in com.adsmogo.adapters.sdk and
 * can't be had here. Only the members the adapters use, written from their callers; not the real SDK.
 */
package com.adsmogo.model.obj;

/**
 * One ad network's share of the host's traffic; key is the network's own JSON settings.
 */
public class Ration {
	public String key;
}
