/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.metadata.collections;

import com.thingworx.metadata.FieldDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/** The fields of a data shape by name, in the order they were added. */
public class FieldDefinitionCollection extends LinkedHashMap<String, FieldDefinition> {
	private static final long serialVersionUID = 1L;

	public List<FieldDefinition> getOrderedList() {
		return new ArrayList<>(values());
	}

	public List<FieldDefinition> getOrderedFields() {
		return getOrderedList();
	}

	public Set<String> getNames() {
		return keySet();
	}
}
