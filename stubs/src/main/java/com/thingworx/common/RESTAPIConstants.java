/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.common;

/** Constants of the REST API. */
public class RESTAPIConstants {
	/** The status of a failed request. */
	public enum StatusCode {
		STATUS_NOT_FOUND
	}
}
