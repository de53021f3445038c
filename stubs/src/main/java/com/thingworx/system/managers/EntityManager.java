/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.system.managers;

import com.thingworx.entities.RootEntity;

import java.util.LinkedHashMap;

/** The entities of one kind by name. */
public class EntityManager<T extends RootEntity> extends LinkedHashMap<String, T> {
	private static final long serialVersionUID = 1L;

	public T getEntity(String name) {
		return name == null ? null : get(name);
	}

	public void addEntity(T entity) {
		put(entity.getName(), entity);
	}
}
