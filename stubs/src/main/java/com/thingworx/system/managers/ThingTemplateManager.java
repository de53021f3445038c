/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.system.managers;

import com.thingworx.thingtemplates.ThingTemplate;

/** The ThingTemplate entities. */
public class ThingTemplateManager extends EntityManager<ThingTemplate> {
	private static final long serialVersionUID = 1L;
	private static final ThingTemplateManager INSTANCE = new ThingTemplateManager();

	public static ThingTemplateManager getInstance() {
		return INSTANCE;
	}
}
