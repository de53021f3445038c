/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.thingtemplates;

import com.thingworx.entities.RootEntity;
import com.thingworx.system.managers.ThingManager;
import com.thingworx.system.managers.ThingTemplateManager;
import com.thingworx.things.Thing;
import com.thingworx.types.InfoTable;

/** A Thing template: the Java class of its Things, or that of its base template. */
public class ThingTemplate extends RootEntity {
	private String baseThingTemplate;
	private String className;

	public ThingTemplate(String name, String baseThingTemplate, String className) {
		setName(name);
		this.baseThingTemplate = baseThingTemplate;
		this.className = className;
	}

	/** The Java class, found up the template chain. */
	public String getJavaClassName() {
		return className != null ? className : ThingTemplateManager.getInstance().getEntity(baseThingTemplate).getJavaClassName();
	}

	/** Whether this template is the given one or builds on it. */
	public boolean isDerivedFrom(String templateName) {
		return getName().equals(templateName) || baseThingTemplate != null
				&& ThingTemplateManager.getInstance().getEntity(baseThingTemplate).isDerivedFrom(templateName);
	}

	/** The names of the Things made from this template or one built on it, in the field "name". */
	public InfoTable GetImplementingThings() {
		return Thing.namesOf(ThingManager.getInstance().values().stream()
				.filter(thing -> ThingTemplateManager.getInstance().getEntity(thing.getThingTemplate()).isDerivedFrom(getName())));
	}
}
