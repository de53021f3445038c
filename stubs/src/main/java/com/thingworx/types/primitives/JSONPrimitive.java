/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types.primitives;

import com.thingworx.types.BaseTypes;

import org.json.JSONObject;

/** A JSON value. */
public class JSONPrimitive extends BasePrimitive<JSONObject> {
	public JSONPrimitive(JSONObject value) {
		super(BaseTypes.JSON, value);
	}

	public static JSONPrimitive convertFromObject(Object value) {
		return new JSONPrimitive(value == null || value instanceof JSONObject ? (JSONObject) value : new JSONObject(value.toString()));
	}
}
