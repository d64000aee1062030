/*
 * STAND-IN for the AdsMogo mediation SDK, which loads the adapters in com.adsmogo.adapters.sdk and
 * can't be had here. Only the members the adapters use, written from their callers; not the real SDK.
 */
package com.adsmogo.controller.adsmogoconfigsource;

/**
 * The host's configuration; the adapters only check that there is one.
 */
public class AdsMogoConfigCenter {
}
