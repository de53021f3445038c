/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types.collections;

import com.thingworx.types.ConfigurationTable;

import java.util.LinkedHashMap;

/** A Thing's configuration tables by name. */
public class ConfigurationTableCollection extends LinkedHashMap<String, ConfigurationTable> {
	private static final long serialVersionUID = 1L;

	public ConfigurationTable getConfigurationTable(String name) {
		return get(name);
	}

	/** The field's value in the first row of the table, or null. */
	public Object getValue(String tableName, String fieldName) {
		ConfigurationTable table = get(tableName);
		return table == null || table.getFirstRow() == null ? null : table.getFirstRow().getValue(fieldName);
	}
}
