/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Hands out the application's loggers. */
public class LogUtilities {
	private static final LogUtilities INSTANCE = new LogUtilities();

	public static LogUtilities getInstance() {
		return INSTANCE;
	}

	public Logger getApplicationLogger(Class<?> cls) {
		return LoggerFactory.getLogger(cls);
	}
}
