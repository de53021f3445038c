/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.datashape;

import com.thingworx.entities.RootEntity;
import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.metadata.collections.FieldDefinitionCollection;

/** A data shape entity: a named DataShapeDefinition. */
public class DataShape extends RootEntity {
	private final DataShapeDefinition definition = new DataShapeDefinition();

	public DataShapeDefinition getDataShape() {
		return definition;
	}

	public void addFieldDefinition(FieldDefinition field) {
		definition.addFieldDefinition(field);
	}

	public FieldDefinitionCollection getFields() {
		return definition.getFields();
	}
}
