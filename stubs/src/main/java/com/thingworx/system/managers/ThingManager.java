/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.system.managers;

import com.thingworx.things.Thing;

/** The Thing entities. */
public class ThingManager extends EntityManager<Thing> {
	private static final long serialVersionUID = 1L;
	private static final ThingManager INSTANCE = new ThingManager();

	public static ThingManager getInstance() {
		return INSTANCE;
	}

	public Thing getEntityDirect(String name) {
		return getEntity(name);
	}

	public ThingManager getModelProvider() {
		return this;
	}

	/** Keeps the Thing as it is now. */
	public void toStorage(Thing thing) {
		addEntity(thing);
	}
}
