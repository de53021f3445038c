/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types.data.filters;

import com.thingworx.types.collections.ValueCollection;

import org.json.JSONObject;

/** A condition on the rows of a table. */
public interface IFilter {
	boolean evaluate(ValueCollection row);

	JSONObject toJSON();
}
