/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.metadata;

import com.thingworx.types.BaseTypes;

/** The definition of a Thing's property. */
public class PropertyDefinition {
	private final BaseTypes baseType;
	private boolean readOnly;

	public PropertyDefinition(BaseTypes baseType, boolean readOnly) {
		this.baseType = baseType;
		this.readOnly = readOnly;
	}

	public BaseTypes getBaseType() {
		return baseType;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
}
