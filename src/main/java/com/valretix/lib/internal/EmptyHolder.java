/*
 * A public class with no fields; its only member is a no-argument constructor.
 */
package com.valretix.lib.internal;

public class EmptyHolder {

	public EmptyHolder() {
		super();
	}
}
