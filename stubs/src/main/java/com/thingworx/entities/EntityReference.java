/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.entities;

/** Names an entity. */
public class EntityReference {
	private final String name;

	public EntityReference(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
