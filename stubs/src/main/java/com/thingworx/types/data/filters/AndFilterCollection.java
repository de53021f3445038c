/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types.data.filters;

/** Keeps the rows that every filter keeps. */
public class AndFilterCollection extends FilterCollection {
	@Override
	protected String getType() {
		return "AND";
	}
}
