/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.metadata;

/** The definition of a configuration table: its name, fields and whether it holds several rows. */
public class ConfigurationTableDefinition {
	private final String name;
	private final String description;
	private final DataShapeDefinition dataShape;
	private final boolean multiRow;
	private final int ordinal;

	public ConfigurationTableDefinition(String name, String description, DataShapeDefinition dataShape, boolean multiRow, int ordinal) {
		this.name = name;
		this.description = description;
		this.dataShape = dataShape;
		this.multiRow = multiRow;
		this.ordinal = ordinal;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public DataShapeDefinition getDataShape() {
		return dataShape;
	}

	public boolean isMultiRow() {
		return multiRow;
	}

	public int getOrdinal() {
		return ordinal;
	}
}
