/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.entities.collections;

import com.thingworx.entities.EntityReference;
import com.thingworx.entities.RootEntity;

import java.util.ArrayList;

/** A list of entity references. */
public class EntityReferenceCollection extends ArrayList<EntityReference> {
	private static final long serialVersionUID = 1L;

	public void addMember(RootEntity entity) {
		add(new EntityReference(entity.getName()));
	}
}
