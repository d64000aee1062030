/*
 * Holds one private state code with no accessors.
 */
package com.valretix.android.ad.customized;

public final class NativeAdState {
	private int stateCode;
}
