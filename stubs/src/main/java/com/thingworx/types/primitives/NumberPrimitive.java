/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types.primitives;

import com.thingworx.types.BaseTypes;

/** A NUMBER value. */
public class NumberPrimitive extends BasePrimitive<Double> {
	public NumberPrimitive(Double value) {
		super(BaseTypes.NUMBER, value);
	}
}
