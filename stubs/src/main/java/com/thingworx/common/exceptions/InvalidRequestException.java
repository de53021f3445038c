/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.common.exceptions;

import com.thingworx.common.RESTAPIConstants;

/** A request that failed, with its status. */
public class InvalidRequestException extends Exception {
	private static final long serialVersionUID = 1L;
	private final RESTAPIConstants.StatusCode statusCode;

	public InvalidRequestException(String message, RESTAPIConstants.StatusCode statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public RESTAPIConstants.StatusCode getStatusCode() {
		return statusCode;
	}
}
