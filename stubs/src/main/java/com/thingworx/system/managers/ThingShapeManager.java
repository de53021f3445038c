/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.system.managers;

import com.thingworx.thingshape.ThingShape;

/** The ThingShape entities. */
public class ThingShapeManager extends EntityManager<ThingShape> {
	private static final long serialVersionUID = 1L;
	private static final ThingShapeManager INSTANCE = new ThingShapeManager();

	public static ThingShapeManager getInstance() {
		return INSTANCE;
	}
}
