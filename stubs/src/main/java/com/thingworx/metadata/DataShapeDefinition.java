/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.metadata;

import com.thingworx.metadata.collections.FieldDefinitionCollection;

/** The fields a table's rows have. */
public class DataShapeDefinition {
	private final FieldDefinitionCollection fields = new FieldDefinitionCollection();

	public FieldDefinitionCollection getFields() {
		return fields;
	}

	public void addFieldDefinition(FieldDefinition field) {
		fields.put(field.getName(), field);
	}

	public FieldDefinition getFieldDefinition(String name) {
		return fields.get(name);
	}

	public boolean hasField(String name) {
		return fields.containsKey(name);
	}

	@Override
	public DataShapeDefinition clone() {
		DataShapeDefinition copy = new DataShapeDefinition();
		copy.fields.putAll(fields);
		return copy;
	}
}
