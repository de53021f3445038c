/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.metadata;

import com.thingworx.types.BaseTypes;

/** A named, typed field of a data shape. */
public class FieldDefinition {
	private final String name;
	private final BaseTypes baseType;

	public FieldDefinition(String name, BaseTypes baseType) {
		this.name = name;
		this.baseType = baseType;
	}

	public String getName() {
		return name;
	}

	public BaseTypes getBaseType() {
		return baseType;
	}
}
