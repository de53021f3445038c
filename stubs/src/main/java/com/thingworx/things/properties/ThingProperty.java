/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.things.properties;

import com.thingworx.metadata.PropertyDefinition;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.primitives.IPrimitiveType;

/** A property of a Thing: its definition and value. */
public class ThingProperty {
	private final PropertyDefinition propertyDefinition;
	private IPrimitiveType<?, ?> value;

	public ThingProperty(PropertyDefinition propertyDefinition) {
		this.propertyDefinition = propertyDefinition;
		this.value = BaseTypes.ConvertToPrimitive(null, propertyDefinition.getBaseType());
	}

	public PropertyDefinition getPropertyDefinition() {
		return propertyDefinition;
	}

	public IPrimitiveType<?, ?> getValue() {
		return value;
	}

	public void setValue(IPrimitiveType<?, ?> value) {
		this.value = value;
	}
}
