/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types.primitives;

import com.thingworx.types.BaseTypes;

/** A BOOLEAN value. */
public class BooleanPrimitive extends BasePrimitive<Boolean> {
	public BooleanPrimitive(Boolean value) {
		super(BaseTypes.BOOLEAN, value);
	}

	public static BooleanPrimitive convertFromObject(Object value) {
		return new BooleanPrimitive(value == null ? null : Boolean.valueOf(value.toString()));
	}
}
