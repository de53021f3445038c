/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.resources.entities;

import com.thingworx.datashape.DataShape;
import com.thingworx.system.managers.DataShapeManager;
import com.thingworx.system.managers.ModelTagManager;
import com.thingworx.system.managers.ThingManager;
import com.thingworx.system.managers.ThingTemplateManager;
import com.thingworx.things.Thing;
import com.thingworx.types.InfoTable;
import com.thingworx.types.TagCollection;
import com.thingworx.vocabularies.Vocabulary;

import java.util.ArrayList;
import java.util.List;

/** Creates entities. */
public class EntityServices {
	private static final List<Thing> CREATED = new ArrayList<>();

	/** Makes a Thing of the template's Java class; initializeEntity() then initializes it. */
	public void CreateThing(String name, String description, TagCollection tags, String thingTemplateName) throws Exception {
		String className = ThingTemplateManager.getInstance().getEntity(thingTemplateName).getJavaClassName();
		Thing thing = (Thing) Class.forName(className).getDeclaredConstructor().newInstance();
		thing.setName(name);
		thing.setThingTemplate(thingTemplateName);
		if (tags != null) {
			thing.AddTags(tags);
		}
		ThingManager.getInstance().addEntity(thing);
		synchronized (CREATED) {
			CREATED.add(thing);
		}
	}

	/** Initializes the Things created since the last call. */
	public void initializeEntity() throws Exception {
		List<Thing> things;
		synchronized (CREATED) {
			things = new ArrayList<>(CREATED);
			CREATED.clear();
		}
		for (Thing thing : things) {
			thing.initializeEntity();
		}
	}

	/** Registers a data shape whose fields are those of the given table. */
	public void CreateDataShape(String name, String description, TagCollection tags, InfoTable fields) {
		DataShape dataShape = new DataShape();
		dataShape.setName(name);
		fields.getDataShape().getFields().values().forEach(dataShape::addFieldDefinition);
		DataShapeManager.getInstance().addEntity(dataShape);
	}

	/**
	 * This stub drops the description, the tags and isDynamic, while the platform keeps an
	 * entity's description.
	 */
	public void CreateModelTagVocabulary(String name, String description, TagCollection tags, Boolean isDynamic) {
		Vocabulary vocabulary = new Vocabulary();
		vocabulary.setName(name);
		ModelTagManager.getInstance().addEntity(vocabulary);
	}
}
