/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.common.utils;

import com.thingworx.metadata.ConfigurationTableDefinition;
import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.metadata.annotations.ThingworxConfigurationTableDefinition;
import com.thingworx.metadata.annotations.ThingworxConfigurationTableDefinitions;
import com.thingworx.metadata.annotations.ThingworxFieldDefinition;
import com.thingworx.metadata.collections.ConfigurationTableDefinitionCollection;
import com.thingworx.types.BaseTypes;

/** Reads configuration table definitions from class annotations. */
public class ConfigurationTableUtilities {
	/** The configuration tables that the class itself declares. */
	public static ConfigurationTableDefinitionCollection loadConfigurationTableDefinitions(Class<?> cls) {
		ConfigurationTableDefinitionCollection definitions = new ConfigurationTableDefinitionCollection();
		ThingworxConfigurationTableDefinitions tables = cls.getDeclaredAnnotation(ThingworxConfigurationTableDefinitions.class);
		if (tables != null) {
			for (ThingworxConfigurationTableDefinition table : tables.tables()) {
				DataShapeDefinition dataShape = new DataShapeDefinition();
				for (ThingworxFieldDefinition field : table.dataShape().fields()) {
					dataShape.addFieldDefinition(new FieldDefinition(field.name(), BaseTypes.valueOf(field.baseType())));
				}
				definitions.put(table.name(), new ConfigurationTableDefinition(table.name(), table.description(), dataShape, table.isMultiRow(), table.ordinal()));
			}
		}
		return definitions;
	}
}
