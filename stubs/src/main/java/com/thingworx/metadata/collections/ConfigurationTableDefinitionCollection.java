/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.metadata.collections;

import com.thingworx.metadata.ConfigurationTableDefinition;

import java.util.LinkedHashMap;

/** Configuration table definitions by name. */
public class ConfigurationTableDefinitionCollection extends LinkedHashMap<String, ConfigurationTableDefinition> {
	private static final long serialVersionUID = 1L;
}
