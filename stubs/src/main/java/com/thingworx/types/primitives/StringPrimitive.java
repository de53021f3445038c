/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types.primitives;

import com.thingworx.types.BaseTypes;

/** A STRING value; the empty constructor holds the empty string. */
public class StringPrimitive extends BasePrimitive<String> {
	public StringPrimitive() {
		this("");
	}

	public StringPrimitive(String value) {
		super(BaseTypes.STRING, value);
	}

	public static StringPrimitive convertFromObject(Object value) {
		return new StringPrimitive(value == null ? null : value.toString());
	}
}
