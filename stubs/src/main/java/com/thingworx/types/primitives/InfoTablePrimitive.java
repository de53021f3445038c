/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types.primitives;

import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;

/** An INFOTABLE value; the empty constructor holds no table. */
public class InfoTablePrimitive extends BasePrimitive<InfoTable> {
	public InfoTablePrimitive() {
		this(null);
	}

	public InfoTablePrimitive(InfoTable value) {
		super(BaseTypes.INFOTABLE, value);
	}

	public static InfoTablePrimitive convertFromObject(Object value) {
		return new InfoTablePrimitive((InfoTable) value);
	}
}
