/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types;

import com.thingworx.metadata.DataShapeDefinition;

/** A configuration table of a Thing. */
public class ConfigurationTable extends InfoTable {
	private String name;
	private String description;
	private boolean multiRow;
	private int ordinal;

	public ConfigurationTable() {
	}

	public ConfigurationTable(DataShapeDefinition dataShape) {
		super(dataShape);
	}

	public static ConfigurationTable createFromDataShape(String name, DataShapeDefinition dataShape, boolean multiRow, int ordinal) {
		ConfigurationTable table = new ConfigurationTable(dataShape.clone());
		table.name = name;
		table.multiRow = multiRow;
		table.ordinal = ordinal;
		return table;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isMultiRow() {
		return multiRow;
	}

	@Override
	public ConfigurationTable clone() {
		ConfigurationTable copy = createFromDataShape(name, getDataShape(), multiRow, ordinal);
		copy.description = description;
		getRows().forEach(row -> copy.addRow(row.clone()));
		return copy;
	}
}
