/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.common.utils;

/** Tells which characters XML allows in a name. */
public class XMLChar {
	public static boolean isName(int ch) {
		return Character.isLetterOrDigit(ch) || ch == '.' || ch == '-' || ch == '_' || ch == ':' || ch == 0xB7
				|| Character.getType(ch) == Character.NON_SPACING_MARK;
	}
}
