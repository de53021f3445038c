/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.webservices.context;

/** The entity a thread's service call runs as ("me"). */
public class ThreadLocalContext {
	private static final ThreadLocal<Object> ME = new ThreadLocal<>();

	public static Object getMeContext() {
		return ME.get();
	}

	public static void setMeContext(Object me) {
		ME.set(me);
	}
}
