/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types;

import com.thingworx.metadata.DataShapeDefinition;

/** A configuration table of a Thing. */
public class ConfigurationTable extends InfoTable {
	private String name;

	public ConfigurationTable() {
	}

	public ConfigurationTable(DataShapeDefinition dataShape) {
		super(dataShape);
	}

	/**
	 * Drops multiRow and ordinal, which the platform's table keeps.
	 */
	public static ConfigurationTable createFromDataShape(String name, DataShapeDefinition dataShape, boolean multiRow, int ordinal) {
		ConfigurationTable table = new ConfigurationTable(dataShape.clone());
		table.name = name;
		return table;
	}

	public String getName() {
		return name;
	}

	/** Nothing reads a table's description, so it is not kept. */
	public void setDescription(String description) {
	}

	@Override
	public ConfigurationTable clone() {
		ConfigurationTable copy = createFromDataShape(name, getDataShape(), false, 0);
		getRows().forEach(row -> copy.addRow(row.clone()));
		return copy;
	}
}
